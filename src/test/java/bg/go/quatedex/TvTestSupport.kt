package bg.go.quatedex

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.KeyEvent
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.google.gson.JsonObject
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import stubs.backend.BackendStub
import java.time.LocalTime

/**
 * Runs the app under Robolectric on a TV-sized screen against the backend replacement
 * (stubs/backend), whose hosts resolve to 127.0.0.1 through the JVM options in pom.xml.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
abstract class TvTestSupport {

    @Before
    fun startBackend() {
        BackendStub.start()
        AppGlobals.doesAutoLogin = true
        // A TV has an ANDROID_ID; Robolectric's device has none until it is set.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, DEVICE)
        awayFromProgrammeChanges()
    }

    /**
     * Waits while a programme of the replacement's schedules changes (midnight included) within [CHANGE_AHEAD_S]
     * seconds, or changed less than [CHANGE_BEHIND_S] seconds ago, so that the programmes on air and the day that a
     * test reads at its start still hold at its end, at any hour.
     */
    private fun awayFromProgrammeChanges() {
        val changes = backendData().getAsJsonObject("schedules").entrySet().flatMap { (_, day) ->
            day.asJsonArray.map { LocalTime.parse(it.asJsonObject["at"].asString).toSecondOfDay() }
        } + 86_400
        while (true) {
            val now = LocalTime.now().toSecondOfDay()
            val change = changes.firstOrNull { now in it - CHANGE_AHEAD_S until it + CHANGE_BEHIND_S } ?: return
            Thread.sleep((change + CHANGE_BEHIND_S - now) * 1000L)
        }
    }

    /** Runs the main looper and lets the network answer until [done] holds, or fails after [seconds]. */
    fun waitUntil(seconds: Int = 15, what: String = "condition", done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }

    /** Lets the looper and the network run for [millis] of real time. */
    fun settle(millis: Long = 300) {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    fun nextStarted(): Intent? = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

    fun latestToast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    fun <T : Activity> start(cls: Class<T>, intent: Intent? = null): T =
        (if (intent == null) Robolectric.buildActivity(cls) else Robolectric.buildActivity(cls, intent)).setup().get()

    /** Fills the login form and presses the button; returns the intent of the next screen, if one opened. */
    fun logIn(login: LoginActivity, user: String = USER, password: String = PASSWORD): Intent? {
        login.findViewById<EditText>(R.id.usernameEditText).setText(user)
        login.findViewById<EditText>(R.id.passwordEditText).setText(password)
        login.findViewById<Button>(R.id.loginButton).performClick()
        var started: Intent? = null
        waitUntil(what = "login answer") {
            started = nextStarted()
            started != null || latestToast() != null
        }
        return started
    }

    /** Logs in through LoginActivity and opens the MainActivity that it starts, once a channel plays. */
    fun openMain(): MainActivity {
        val intent = logIn(start(LoginActivity::class.java))!!
        val main = start(MainActivity::class.java, intent)
        waitUntil(what = "first channel") { playingUri(main) != null }
        return main
    }

    /** What the screen's player holds: the URL of its media item, without the link's signature. */
    fun playingUri(activity: Activity): String? =
        activity.findViewById<LegacyStylePlayerView>(R.id.exoPlayerView).player
            ?.currentMediaItem?.localConfiguration?.uri?.toString()?.substringBefore('?')

    fun text(activity: Activity, id: Int): String = activity.findViewById<TextView>(id).text.toString()

    fun press(activity: Activity, keyCode: Int) {
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, keyCode))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Saves a channel order for the logged-in user, as the reorder screen sends it. */
    fun saveOrder(vararg ids: Int) {
        val order = JSONArray(ids.mapIndexed { i, id -> JSONObject().put(id.toString(), i) })
        val body = JSONObject().put("ch_order", order).put("user_id", AppGlobals.userID).put("dev_id", AppGlobals.devID)
        ApiClient.http.newCall(
            Request.Builder().url("https://tv-service.example/api/?action=update_ch_order")
                .post(ApiClient.toJsonBody(body)).addHeader("h", AppGlobals.token).build()
        ).execute().close()
    }

    /** The data that the backend replacement answers from (its data.json, as loaded), for a test to change. */
    fun backendData(): JsonObject {
        val guide = BackendStub::class.java.getDeclaredField("guide").apply { isAccessible = true }.get(null)
        return guide.javaClass.getDeclaredField("data").apply { isAccessible = true }.get(guide) as JsonObject
    }

    companion object {
        const val USER = "demo"
        const val PASSWORD = "demo1234"
        const val DEVICE = "tv-box-7"
        const val CHANGE_AHEAD_S = 180
        const val CHANGE_BEHIND_S = 60
    }
}
