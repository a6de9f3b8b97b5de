/*
 * Exercises the settings popup opened from the menu button. Each checkbox row flips an AppPrefs
 * flag and its ✔/☐ mark. The PIN rows open PIN dialogs whose digits are typed one at a time, and
 * the skip-amount pickers write controllerPrefs. The autostart row starts and stops
 * ScreenMonitorService, and logout clears loginPrefs. Rows are found by id in the latest popup
 * window and dialogs through ShadowDialog.getLatestDialog, so each step acts on whatever the click
 * before it opened. Results are read back from AppPrefs, SharedPreferences or getPin rather than
 * only from the screen.
 */
package bg.go.quatedex

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.NumberPicker
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class SettingsTest : TvTestSupport() {

    /**
     * A getter, so each use reads the current Robolectric application.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /** Opens the menu with its button and picks Настройки; returns the settings popup's view. */
    private fun settings(main: MainActivity): View {
        main.findViewById<View>(R.id.menuButton).performClick()
        // The menu click opens one popup and the settings row opens another, so latestPopupWindow
        // is read again to get the settings view.
        shadowOf(app).latestPopupWindow.contentView.findViewById<View>(R.id.textViewSettings).performClick()
        return shadowOf(app).latestPopupWindow.contentView
    }

    private fun row(v: View, id: Int): TextView = v.findViewById(id)

    /** Types [pin] digit by digit into the latest PIN dialog; returns that dialog. */
    private fun typePin(pin: String): Dialog {
        val dialog = ShadowDialog.getLatestDialog()
        val field = dialog.findViewById<EditText>(R.id.pinEditText)
        // Appends one digit at a time, as a keypad would type them. settle then lets the dialog
        // react to the full entry.
        pin.forEach { field.append(it.toString()) }
        settle(50)
        return dialog
    }

    private fun pinTitle() = ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.pinDialogTitle).text.toString()

    @Test
    fun eachRowFlipsItsSettingAndMarkAndTheClockAndPinRowsActAtOnce() {
        val main = openMain()
        val v = settings(main)
        val p = AppPrefs(main)
        // Each row id is paired with a lambda, so the preference is read afresh after each click.
        val rows = listOf<Pair<Int, () -> Boolean>>(R.id.checkBoxSync to { p.syncRecordings }, R.id.checkBoxEpgList to { p.epgList },
            R.id.checkBoxSaveProgress to { p.saveProgress }, R.id.checkBoxCompactEPG to { p.compactEpg },
            R.id.checkBoxLiteEPG to { p.liteEpg }, R.id.checkBoxClock to { p.clock })
        for ((id, pref) in rows) {
            val before = pref()
            row(v, id).performClick()
            assertEquals(!before, pref())
            // Only the mark is checked here: a setting that was false must now begin with ✔, and
            // one that was true with ☐.
            assertEquals(if (before) "☐" else "✔", row(v, id).text.substring(0, 1))
        }
        // Flipping compact EPG also clears its is-default flag.
        assertFalse(p.compactEpgIsDefault)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.clockTextView).visibility)
        // The clock row comes last in the list, so the clock is on at this point. Waiting 50 ms
        // lets it show a time such as 09:05.
        settle(50)
        assertTrue(text(main, R.id.clockTextView).matches(Regex("\\d\\d:\\d\\d")))
        row(v, R.id.checkBoxClock).performClick()
        assertEquals(View.GONE, main.findViewById<View>(R.id.clockTextView).visibility)

        // Turning the PIN off asks for the current PIN (seeded "000000" at login); a wrong one keeps it on.
        row(v, R.id.checkBoxUsePin).performClick()
        assertEquals("Въведете ПИН:", pinTitle())
        typePin("111111")
        assertEquals("Невалиден ПИН", latestToast())
        assertTrue(p.usePin)
        // The correct PIN is typed into the same dialog without clearing it. The test therefore
        // relies on a wrong six-digit entry emptying the field.
        val dialog = typePin("000000")
        assertFalse(p.usePin)
        assertEquals("☐ Използване на ПИН", row(v, R.id.checkBoxUsePin).text.toString())
        assertFalse(dialog.isShowing)
        // Turning the PIN back on asks for nothing.
        row(v, R.id.checkBoxUsePin).performClick()
        assertTrue(p.usePin)
        assertEquals("✔ Използване на ПИН", row(v, R.id.checkBoxUsePin).text.toString())
    }

    @Test
    fun changePinSpreadsDigitsStoresANewPinAndRefusesAWrongOldOne() {
        val main = openMain()
        row(settings(main), R.id.textViewChangePIN).performClick()
        assertEquals("Въведете нов ПИН:", pinTitle())
        val first = typePin("12")
        // Two digits fill the first two boxes and leave the third one empty.
        assertEquals(listOf("1", "2", ""), listOf(R.id.digit1, R.id.digit2, R.id.digit3).map { first.findViewById<EditText>(it).text.toString() })
        // Cleared by hand so the next six digits start from an empty field.
        first.findViewById<EditText>(R.id.pinEditText).setText("")
        // 000000 is refused as the new PIN, and 123456 is then accepted in the same dialog.
        typePin("000000")
        assertEquals("Невалиден ПИН", latestToast())
        typePin("123456")
        assertEquals("Успешно променен ПИН", latestToast())
        assertEquals("123456", main.getPin())
        assertFalse(first.isShowing)

        row(settings(main), R.id.textViewChangePIN).performClick()
        // This time the same row first asks for the old PIN.
        assertEquals("Въведете стар ПИН:", pinTitle())
        val old = typePin("111111")
        assertEquals("Невалиден ПИН", latestToast())
        // A wrong old PIN empties the digit boxes and leaves the stored PIN unchanged.
        assertEquals("", old.findViewById<EditText>(R.id.digit1).text.toString())
        assertEquals("123456", main.getPin())
        typePin("123456")
        // The right old PIN closes that dialog and opens a dialog for the new PIN.
        assertFalse(old.isShowing)
        assertEquals("Въведете нов ПИН:", pinTitle())
        typePin("654321")
        assertEquals("654321", main.getPin())
    }

    @Test
    fun skipAmountsChosenInThePickersAreSaved() {
        val main = openMain()
        row(settings(main), R.id.textViewMoveAmount).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        fun picker(id: Int) = dialog.findViewById<NumberPicker>(id)
        assertEquals(5, picker(R.id.controllerMinutesPicker).value)
        assertEquals(6, picker(R.id.sliderSecondsPicker).value)
        picker(R.id.controllerMinutesPicker).value = 1
        picker(R.id.controllerSecondsPicker).value = 2
        picker(R.id.sliderSecondsPicker).value = 3
        dialog.findViewById<View>(R.id.saveButton).performClick()
        assertFalse(dialog.isShowing)
        val saved = main.getSharedPreferences("controllerPrefs", Context.MODE_PRIVATE)
        // The saved amounts fit seconds pickers that step by 5 s. For the controller, 1 min + 2 ×
        // 5 s gives 70 000 ms, and for the slider, 3 × 5 s gives 15 000 ms. The seconds picker's
        // raw value 2 is stored as well.
        assertEquals(70_000L, saved.getLong("controllerMoveAmount", 0))
        assertEquals(15_000L, saved.getLong("sliderMoveAmount", 0))
        assertEquals(2, saved.getInt("controllerMoveAmountSeconds", 0))

    }

    @Test
    fun autostartRowStartsAndStopsTheServiceWhichStartsTheAppWhenTheScreenComesOn() {
        val main = openMain()
        val v = settings(main)
        // Forgets services started earlier, so the next check sees only the one this row starts.
        shadowOf(app).clearStartedServices()
        row(v, R.id.checkBoxAutoStart).performClick()
        assertEquals("✔ Автоматично стартиране", row(v, R.id.checkBoxAutoStart).text.toString())
        assertTrue(AppPrefs(main).autostart)
        assertEquals(ScreenMonitorService::class.java.name, shadowOf(app).nextStartedService.component?.className)

        // Robolectric only records startService calls, so the service is built and started here to
        // see how it reacts to ACTION_SCREEN_ON.
        val service = Robolectric.buildService(ScreenMonitorService::class.java).create().startCommand(0, 1).get()
        // Drains the activity starts queued so far, so the check below sees only a start caused by
        // the broadcast.
        while (nextStarted() != null) Unit
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        // 100 ms of real time lets the broadcast be delivered through the main looper.
        settle(100)
        assertEquals(LoginActivity::class.java.name, nextStarted()?.component?.className)

        row(v, R.id.checkBoxAutoStart).performClick()
        assertFalse(AppPrefs(main).autostart)
        assertEquals(ScreenMonitorService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        // The built service is destroyed only at the end, so it is still alive for this broadcast,
        // which now may start no activity.
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        settle(100)
        assertNull(nextStarted())
        service.onDestroy()
    }

    @Test
    fun logoutForgetsTheSavedLoginAndReturnsToTheLoginForm() {
        val main = openMain()
        assertTrue(main.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE).all.isNotEmpty())
        row(settings(main), R.id.textViewLogout).performClick()
        val intent = nextStarted()!!
        assertEquals(LoginActivity::class.java.name, intent.component?.className)
        assertTrue(main.isFinishing)
        assertTrue(main.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE).all.isEmpty())
        // A LoginActivity started from the logout intent must not log in again by itself, even
        // though setup enables auto-login, and its username field must be empty.
        val login = start(LoginActivity::class.java, intent)
        settle(500)
        assertNull(nextStarted())
        assertEquals("", login.findViewById<EditText>(R.id.usernameEditText).text.toString())
    }
}
