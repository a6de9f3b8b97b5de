/*
 * Robolectric tests that drive the login flow on screen: launchers to the splash to LoginActivity,
 * a login with and without remember-me, the automatic login that follows a saved one, each way a
 * login is refused, the BACK exit dialog, and the boot broadcast. Each test starts activities with
 * TvTestSupport helpers and checks the intents they start, the dialogs and toasts they show,
 * AppGlobals and SharedPreferences. Steps inside a test depend on one another, because prefs,
 * AppGlobals and backendData changes carry over to the next step. withExitCaught swaps the JVM
 * SecurityManager so that the app's System.exit becomes a catchable exception.
 */
package bg.go.quatedex

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import java.security.Permission
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.backend.BackendStub

class LoginTest : TvTestSupport() {
    /**
     * A getter rather than a stored value, so each access reads the application of the test that
     * is running.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * The auto-login path keeps login_page hidden, so its visibility tells whether the form was
     * offered.
     */
    private fun formShown(login: LoginActivity) = login.findViewById<View>(R.id.login_page).visibility == View.VISIBLE

    /**
     * Returns null unless the latest dialog still shows and holds the view [id], so waitUntil can
     * poll for one particular dialog and a dismissed dialog does not count.
     */
    private fun dialogWith(id: Int): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing && it.findViewById<View>(id) != null }

    private fun clickLogin(login: LoginActivity) = login.findViewById<Button>(R.id.loginButton).performClick()

    @Test
    fun launchersShowTheSplashThenOpenTheLoginAndFinish() {
        // Both the launcher and the leanback launcher must resolve to exactly one activity of this
        // package; single throws on zero or several.
        for (category in listOf(Intent.CATEGORY_LAUNCHER, Intent.CATEGORY_LEANBACK_LAUNCHER)) {
            val launcher = app.packageManager.queryIntentActivities(Intent(Intent.ACTION_MAIN).addCategory(category), 0)
                .single { it.activityInfo.packageName == app.packageName }
            @Suppress("UNCHECKED_CAST")
            val splash = start(Class.forName(launcher.activityInfo.name) as Class<Activity>)
            assertTrue(splash.findViewById<View>(R.id.splash_image) != null)
            assertEquals(LoginActivity::class.java.name, nextStarted()!!.component!!.className)
            assertTrue(splash.isFinishing)
        }
        assertTrue(formShown(start(LoginActivity::class.java)))
    }

    @Test
    fun loginOpensMainAndRememberMeLogsInByItselfNextTime() {
        // Remember-me unticked: the login works, nothing is saved.
        val first = start(LoginActivity::class.java)
        // Unticked before logging in, so the check on loginName below shows that nothing is
        // written.
        first.findViewById<CheckBox>(R.id.remember_me_checkbox).isChecked = false
        assertEquals(MainActivity::class.java.name, logIn(first)!!.component!!.className)
        assertTrue(first.isFinishing)
        assertEquals("1", AppGlobals.userID)
        assertEquals(DEVICE, AppGlobals.devID)
        assertNotEquals("", AppGlobals.token)
        val saved = app.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE)
        assertFalse(saved.contains("loginName"))

        // Ticked again: user, token and the password (enciphered) are saved.
        val second = start(LoginActivity::class.java)
        // The unticked choice from the first login carries over to the next form.
        assertFalse(second.findViewById<CheckBox>(R.id.remember_me_checkbox).isChecked)
        second.findViewById<CheckBox>(R.id.remember_me_checkbox).isChecked = true
        assertTrue(logIn(second) != null)
        assertEquals(USER, saved.getString("loginName", null))
        assertEquals(AppGlobals.token, saved.getString("t", null))
        val pass = saved.getString("loginPass", "")!!
        // The stored password differs from the typed one, yet SecretCipher.decrypt gives it back.
        assertNotEquals(PASSWORD, pass)
        assertEquals(PASSWORD, SecretCipher.decrypt(pass))

        // Next start: the saved user logs in without the form.
        AppGlobals.token = ""
        val auto = start(LoginActivity::class.java)
        var started: Intent? = null
        // The auto-login runs off the main thread, so the started intent is captured inside the
        // polled lambda.
        waitUntil(what = "auto-login") { started = nextStarted(); started != null }
        assertEquals(MainActivity::class.java.name, started!!.component!!.className)
        assertFalse(formShown(auto))
        assertNotEquals("", AppGlobals.token)

        // Without auto-login (after a relogin from the main screen) the form is filled instead.
        AppGlobals.doesAutoLogin = false
        val filled = start(LoginActivity::class.java)
        // Lets pending work run first, so the null from nextStarted means that no activity was
        // started.
        settle()
        assertNull(nextStarted())
        assertTrue(formShown(filled))
        assertEquals(USER, filled.findViewById<EditText>(R.id.usernameEditText).text.toString())
        assertEquals(PASSWORD, filled.findViewById<EditText>(R.id.passwordEditText).text.toString())
        assertTrue(AppGlobals.doesAutoLogin)
    }

    @Test
    fun refusalsKeepTheForm() {
        // Wrong password: the server's msg, the form stays.
        val login = start(LoginActivity::class.java)
        // logIn gives null when the login starts no activity.
        assertNull(logIn(login, password = "wrong"))
        assertEquals("Грешно потребителско име или парола!", latestToast())
        assertFalse(login.isFinishing)
        assertTrue(formShown(login))

        // Deactivated device: the dialog; "Нов вход" dismisses it, "Изход" closes the app.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "deactivated-box-01")
        // The earlier step left "wrong" in the field.
        login.findViewById<EditText>(R.id.passwordEditText).setText(PASSWORD)
        clickLogin(login)
        waitUntil(what = "deactivated dialog") { dialogWith(R.id.deviceReloginBtn) != null }
        var dialog = dialogWith(R.id.deviceReloginBtn)!!
        assertNull(nextStarted())
        dialog.findViewById<Button>(R.id.deviceReloginBtn).performClick()
        assertFalse(dialog.isShowing)
        assertFalse(login.isFinishing)
        assertEquals(PASSWORD, login.findViewById<EditText>(R.id.passwordEditText).text.toString())
        clickLogin(login)
        waitUntil(what = "deactivated dialog again") { dialogWith(R.id.deviceReloginBtn) != null }
        dialog = dialogWith(R.id.deviceReloginBtn)!!
        // The exit button ends the app with System.exit(0); withExitCaught turns that call into
        // ExitCalled, which carries status 0.
        assertEquals(0, assertThrows(ExitCalled::class.java) {
            withExitCaught { dialog.findViewById<Button>(R.id.deviceDeactivatedBtn).performClick() }
        }.status)
        assertTrue(login.isFinishing)

        // Network failure: toast №1 and the form.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, DEVICE)
        val again = start(LoginActivity::class.java)
        // Stopping the server makes the request fail, and the finally block restarts it for the
        // steps that follow.
        BackendStub.stop()
        try {
            // Clears earlier toasts, so showedToast sees only this step's.
            ShadowToast.reset()
            assertNull(logIn(again))
            assertTrue(ShadowToast.showedToast("Грешка в услугата (№1)! Пробвайте пак по-късно!"))
            assertTrue(formShown(again))
            assertFalse(again.isFinishing)
        } finally {
            BackendStub.start()
        }

        // An answer that is not the login's JSON: toast №2 and, after an auto-login, the form with the saved user.
        ShadowToast.reset()
        // This login saves the user, so the next start tries an auto-login.
        assertTrue(logIn(start(LoginActivity::class.java)) != null)
        // Without "user" the answer is not the login JSON; it is put back in finally because
        // backendData is shared with later steps.
        val user = backendData().remove("user")
        try {
            val auto = start(LoginActivity::class.java)
            waitUntil(what = "toast 2") { latestToast() == "Грешка в услугата (№2)! Пробвайте пак по-късно!" }
            settle()
            assertTrue(formShown(auto))
            assertEquals(USER, auto.findViewById<EditText>(R.id.usernameEditText).text.toString())
        } finally {
            backendData().add("user", user)
        }
    }

    @Test
    fun backOnTheFormOpensTheExitDialog() {
        val login = start(LoginActivity::class.java)
        press(login, KeyEvent.KEYCODE_BACK)
        var dialog = dialogWith(R.id.alertDialogTitle)!!
        assertEquals("Изход от приложението?", text(dialog, R.id.alertDialogTitle))
        assertEquals("Отказ", text(dialog, R.id.negativeButton))
        // This exit dialog offers only the positive and negative buttons.
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.exitAppButton).visibility)
        dialog.findViewById<Button>(R.id.negativeButton).performClick()
        assertFalse(dialog.isShowing)
        assertFalse(login.isFinishing)

        press(login, KeyEvent.KEYCODE_BACK)
        dialog = dialogWith(R.id.alertDialogTitle)!!
        assertEquals("Изход", text(dialog, R.id.positiveButton))
        dialog.findViewById<Button>(R.id.positiveButton).performClick()
        assertTrue(login.isFinishing)
    }

    @Test
    fun bootStartsTheAppOnlyWhenAutostartIsOn() {
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        // Gives the boot receiver time to run.
        settle(100)
        assertNull(nextStarted())

        AppPrefs(app).autostart = true
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        settle(100)
        val started = nextStarted()!!
        assertEquals(LoginActivity::class.java.name, started.component!!.className)
        // FLAG_ACTIVITY_NEW_TASK is required when an activity is started from a context that is
        // not an Activity, such as a receiver.
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }

    private fun text(dialog: Dialog, id: Int) = dialog.findViewById<android.widget.TextView>(id).text.toString()

    /**
     * A SecurityException subclass, so checkExit may throw it.
     */
    private class ExitCalled(val status: Int) : SecurityException()

    /** Runs [block] with System.exit turned into ExitCalled, so the test JVM survives the app's exit. */
    @Suppress("DEPRECATION", "removal")
    private fun withExitCaught(block: () -> Unit) {
        System.setSecurityManager(object : SecurityManager() {
            // Allows every permission, including the one that setSecurityManager(null) needs in
            // the finally block; only exit is intercepted.
            override fun checkPermission(perm: Permission) {}
            override fun checkExit(status: Int) = throw ExitCalled(status)
        })
        try { block() } finally { System.setSecurityManager(null) }
    }
}
