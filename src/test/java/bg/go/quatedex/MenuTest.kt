/*
 * Robolectric tests for MainActivity's menu popup and what its items open: the item list, the info
 * popup with its help dialog, video tutorial and version dialog, the update item with its store
 * intent, and the exit confirmation that may save playback progress. Menus here are PopupWindows,
 * and popup() reads whichever one opened last, so after each click that opens a new popup it is
 * fetched again. Server answers are changed through backendData and set back in finally blocks.
 * passTime moves the main looper's clock for the work that is posted with a delay, such as the
 * version dialog.
 */
package bg.go.quatedex

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

class MenuTest : TvTestSupport() {

    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * The last popup opened; once Информация is clicked, the info popup replaces the menu here.
     */
    private fun popup(): View = shadowOf(app).latestPopupWindow.contentView

    /**
     * The first child of the popup's root holds the items, each cast to TextView; hidden items
     * such as the update entry are left out.
     */
    private fun shownItems(menu: View): List<String> = ((menu as ViewGroup).getChildAt(0) as ViewGroup)
        .let { l -> (0 until l.childCount).map { l.getChildAt(it) as TextView }.filter { it.visibility == View.VISIBLE }.map { it.text.toString() } }

    /** BACK while live opens the menu; Информация, then [item] of the info popup. */
    private fun info(main: MainActivity, item: Int) {
        press(main, KeyEvent.KEYCODE_BACK)
        // popup() is read again after each click, because the click opens the info popup.
        popup().findViewById<View>(R.id.textViewInfo).performClick()
        popup().findViewById<View>(item).performClick()
    }

    /** The latest dialog if it shows and has [id] in it. */
    private fun shown(id: Int): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing && it.findViewById<View>(id) != null }

    /**
     * The !! fails the test when the view has no player.
     */
    private fun player(main: MainActivity) = main.findViewById<LegacyStylePlayerView>(R.id.exoPlayerView).player!!

    /** BACK in an archive asks "Изход?"; a first BACK may only hide the controller. */
    private fun askExit(main: MainActivity): Dialog {
        // Presses BACK at most twice and stops as soon as the exit dialog shows, since the first
        // press may only hide the controller.
        repeat(2) { if (shown(R.id.exitAppButton) == null) press(main, KeyEvent.KEYCODE_BACK) }
        return shown(R.id.exitAppButton)!!
    }

    private fun passTime(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** Sets what the backend replacement's get_ver answers (its data.json "version"). */
    private fun serverVersion(ver: String) {
        backendData().addProperty("version", ver)
    }

    @Test
    fun backWhileLiveOrTheMenuButtonOpenTheMenuAndHelpClosesTheListsAsTheHelpKeyOpensIt() {
        val main = openMain()
        press(main, KeyEvent.KEYCODE_BACK)
        assertTrue(shadowOf(app).latestPopupWindow.isShowing)
        // The update item is missing here because the server reports the app's own version.
        assertEquals(listOf("ЕПГ", "Каталог", "☐ Категории", "Подредба на каналите", "Информация", "Настройки", "Изход"), shownItems(popup()))
        shadowOf(app).latestPopupWindow.dismiss()

        // DPAD_CENTER opens the channel list, which must be visible before the menu button is
        // clicked.
        press(main, KeyEvent.KEYCODE_DPAD_CENTER)
        val list = main.findViewById<View>(R.id.my_list_view)
        waitUntil(what = "channel list") { list.visibility == View.VISIBLE }
        main.findViewById<View>(R.id.menuButton).performClick()
        val menu = shadowOf(app).latestPopupWindow
        popup().findViewById<View>(R.id.textViewInfo).performClick()
        assertFalse(menu.isShowing)
        assertEquals(listOf("Инструкции", "Видео инструкции", "Версия"), shownItems(popup()))
        popup().findViewById<View>(R.id.textViewHelp).performClick()
        // Opening help closes the channel list and hides the menu button.
        assertEquals(View.GONE, list.visibility)
        assertEquals(View.INVISIBLE, main.findViewById<View>(R.id.menuButton).visibility)
        val help = shown(R.id.okBtn)!!
        assertEquals("Добре дошли в Quatedex GO v4.0.0, $USER", help.findViewById<TextView>(R.id.title_header).text.toString())
        help.findViewById<View>(R.id.okBtn).performClick()
        assertFalse(help.isShowing)

        press(main, KeyEvent.KEYCODE_HELP)
        assertNotNull(shown(R.id.okBtn))
    }

    @Test
    fun theTutorialPlaysItsMp4UnderItsOwnTopBarAndBackOrItsEndReturnsToLive() {
        val main = openMain()
        // The first pass leaves the tutorial with BACK, the second lets it play to its end.
        for (leaveByBack in listOf(true, false)) {
            info(main, R.id.textViewVideoHelp)
            waitUntil(what = "tutorial") { playingUri(main) == "https://media.example/tutorial/app_tutorial.mp4" }
            assertEquals(View.VISIBLE, main.findViewById<View>(R.id.top_bar).visibility)
            assertEquals("Видео инструкции", text(main, R.id.top_channel_name))
            assertEquals("", text(main, R.id.top_channel_position))
            if (leaveByBack) {
                press(main, KeyEvent.KEYCODE_BACK) // hides the controller
                press(main, KeyEvent.KEYCODE_BACK)
            } else {
                // The duration must be known before fast-forward can reach the end.
                waitUntil(what = "tutorial length") { player(main).duration > 0 }
                main.findViewById<View>(R.id.exo_ffwd).performClick()
                waitUntil(what = "end of the tutorial") { latestToast() == "Край на видеото" }
            }
            waitUntil(what = "live again") { playingUri(main) == "https://tv.example/live/101/index.m3u8" }
            assertEquals("Demo 1", text(main, R.id.top_channel_name))
        }
    }

    @Test
    fun getVerShowsTheUpdateItemAndTheVersionDialogAppearsOncePerStoredVersion() {
        val stored = app.getSharedPreferences("VersionCheck", Context.MODE_PRIVATE)
        val first = openMain()
        assertNull(shown(R.id.verOkBtn))
        // The version dialog appears only after about 1600 ms of looper time.
        passTime(1600)
        val dialog = shown(R.id.verOkBtn)!!
        assertEquals("Quatedex GO v4.0.0", dialog.findViewById<TextView>(R.id.title_header).text.toString())
        dialog.findViewById<View>(R.id.verOkBtn).performClick()
        assertFalse(dialog.isShowing)
        // OK stores the version name, and this stored value decides whether later starts show the
        // dialog.
        assertEquals("v4.0.0", stored.getString("last_version_name", null))
        press(first, KeyEvent.KEYCODE_BACK)
        // The update item stays gone while the server version equals the app's.
        assertEquals(View.GONE, popup().findViewById<View>(R.id.textViewUpdate).visibility)
        shadowOf(app).latestPopupWindow.dismiss()
        // The Версия item shows the dialog whatever version is stored.
        info(first, R.id.textViewVersion)
        assertNotNull(shown(R.id.verOkBtn))
        ShadowDialog.getLatestDialog().dismiss()

        openMain()
        passTime(1600)
        // The stored name already matches, so a new start shows no dialog.
        assertNull(shown(R.id.verOkBtn))

        // An older stored name brings the dialog back, and OK stores the app's version, not the
        // server's.
        stored.edit().putString("last_version_name", "v3.9.0").commit()
        serverVersion("v4.1.0")
        try {
            val next = openMain()
            passTime(1600)
            assertNotNull(shown(R.id.verOkBtn))
            assertEquals("v4.0.0", stored.getString("last_version_name", null))
            // The version check answers asynchronously, so the menu is closed and reopened until
            // the update item shows.
            waitUntil(what = "update item") {
                shadowOf(app).latestPopupWindow?.dismiss()
                press(next, KeyEvent.KEYCODE_BACK)
                popup().findViewById<View>(R.id.textViewUpdate).visibility == View.VISIBLE
            }
            // Drains the intents already started, so the next one comes from the update click.
            while (nextStarted() != null) Unit
            popup().findViewById<View>(R.id.textViewUpdate).performClick()
            val store = nextStarted()!!
            assertEquals(Intent.ACTION_VIEW, store.action)
            assertEquals("market://details?id=bg.go.quatedex", store.dataString)
        } finally {
            serverVersion("v4.0.0")
        }
    }

    @Test
    fun theExitConfirmationClosesTheAppKeepingThePositionOnlyWithSaveProgressOn() {
        val kept = app.getSharedPreferences("rememberProgress", Context.MODE_PRIVATE)
        // false runs first, so the empty check is not affected by values that the true run saves.
        for (save in listOf(false, true)) {
            AppPrefs(app).saveProgress = save
            val main = openMain()
            press(main, KeyEvent.KEYCODE_MEDIA_PREVIOUS)
            waitUntil(what = "archive programme") { playingUri(main)?.contains("/arch/101/") == true && player(main).duration > 0 }
            val archive = playingUri(main)!!
            // Moves the position off zero, so the saved time differs from the programme start.
            main.findViewById<View>(R.id.exo_ffwd).performClick()
            val ask = askExit(main)
            assertEquals("Изход?", ask.findViewById<TextView>(R.id.alertDialogTitle).text.toString())
            ask.findViewById<View>(R.id.negativeButton).performClick()
            assertFalse(main.isFinishing)
            assertEquals(archive, playingUri(main))
            val exit = askExit(main)
            // Read before the exit click; the saved time must equal the programme start plus this
            // position.
            val position = player(main).currentPosition
            exit.findViewById<View>(R.id.exitAppButton).performClick()
            assertTrue(main.isFinishing)
            if (save) {
                assertEquals(101, kept.getInt("rememberChanId", 0))
                assertTrue(archive.contains("/" + kept.getLong("rememberShowId", 0) + "/"))
                // Converts "HH:MM" to milliseconds of the day, e.g. "20:30" gives (20·60+30)·60000
                // = 73,800,000.
                val start = text(main, R.id.top_start_time).split(":").let { (h, m) -> (h.toLong() * 60 + m.toLong()) * 60_000 }
                assertEquals(start + position, kept.getLong("rememberTime", 0))
            } else {
                // With saveProgress off, exiting writes nothing to rememberProgress.
                assertTrue(kept.all.isEmpty())
            }
        }
    }
}
