/*
 * Robolectric tests that drive the full-screen programme guide in MainActivity through key
 * presses, clicks and touches, and check what it shows and does. guide, isOpen, rows and row read
 * the guide fragment's grid; waitForDay and waitUntil poll until the loaded day is on screen. The
 * tests cover opening and closing the guide, lite mode, changing days through dialogs and tabs,
 * and D-pad focus movement. Some tests reset the shared AppGlobals values and the backend stub's
 * recorded loads first, because those values outlive a single activity. Reminders, day loads and
 * the URLs that are played are all checked on shared state after the UI acts.
 */
package bg.go.quatedex

import android.content.Context
import android.os.Looper
import android.os.SystemClock
import android.view.InputDevice
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.threeten.bp.LocalDate
import stubs.backend.BackendStub
import java.time.Duration
import com.dratarel.androidtvprogramguide.R as GuideR

class EpgGuideTest : TvTestSupport() {

    /**
     * The guide is looked up by the fragment tag "First". It is null until that fragment exists,
     * and isOpen turns null into false through its == true comparison.
     */
    private fun guide(main: MainActivity) = main.supportFragmentManager.findFragmentByTag("First") as EpgFragment?

    private fun isOpen(main: MainActivity) = guide(main)?.let { it.isAdded && !it.isHidden && it.view != null } == true

    /** The guide's rows on screen: channel name → its programme cells (gaps left out). */
    private fun rows(main: MainActivity): Map<String, List<TextView>> {
        val grid = guide(main)!!.requireView().findViewById<ViewGroup>(GuideR.id.programguide_grid)
        // associate builds a LinkedHashMap, so the keys keep the on-screen row order that the
        // first test asserts. Only children the grid has laid out appear, and a repeated channel
        // name would keep only its last row.
        return (0 until grid.childCount).map { grid.getChildAt(it) }.associate { row ->
            val cells = row.findViewById<RecyclerView>(GuideR.id.row)
            // Only enabled cells are kept, so gap cells drop out and each list holds programme
            // cells only.
            row.findViewById<TextView>(GuideR.id.programguide_channel_name).text.toString() to
                (0 until cells.childCount).map { cells.getChildAt(it) as TextView }.filter { it.isEnabled }
        }
    }

    private fun row(main: MainActivity, name: String): View {
        val grid = guide(main)!!.requireView().findViewById<ViewGroup>(GuideR.id.programguide_grid)
        // first throws NoSuchElementException when no laid-out row carries that name.
        return (0 until grid.childCount).map { grid.getChildAt(it) }
            .first { it.findViewById<TextView>(GuideR.id.programguide_channel_name).text.toString() == name }
    }

    /** Waits until the guide shows [day] with programmes in its rows. */
    private fun waitForDay(main: MainActivity, day: LocalDate) = waitUntil(what = "guide on $day") {
        // All four must hold in the same poll: the guide is open, it reports the wanted date, the
        // loading bar is not shown, and at least one row already has cells.
        isOpen(main) && guide(main)!!.currentDate == day && !main.findViewById<View>(R.id.progressBarGl).isShown &&
            rows(main).values.any { it.isNotEmpty() }
    }

    /** Focuses a row's edge view and confirms the day dialog it opens; returns the dialog's title. */
    private fun confirmDayDialog(main: MainActivity, edge: Int): String {
        // Focusing the edge view is what raises the dialog. Idling the main looper runs that
        // queued work, so getLatestDialog sees the new dialog.
        row(main, "Demo 1").findViewById<View>(edge).requestFocus()
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        val title = dialog.findViewById<TextView>(GuideR.id.alert_dialog_title).text.toString()
        // Confirming with the positive button starts the day change; callers then wait for the new
        // day with waitForDay.
        dialog.findViewById<View>(GuideR.id.positive_button).performClick()
        return title
    }

    /** What the backend replacement has recorded from update_epg_load, per user id. */
    @Suppress("UNCHECKED_CAST")
    private fun epgLoads() = BackendStub::class.java.getDeclaredField("epgLoads")
        .apply { isAccessible = true }.get(null) as MutableMap<String, Long>

    /**
     * The tests judge how the guide lays out the player by reading this view's layoutParams.
     */
    private fun player(main: MainActivity) = main.findViewById<LegacyStylePlayerView>(R.id.exoPlayerView)

    @Test
    fun menuKeyOpensTheGuideWithEachChannelsProgrammesBackClosesItAndTheCurrentProgrammePlaysLive() {
        // Both values are reset here so that the later wait for user "1" can only match a load
        // this test reports.
        AppGlobals.epgLoadTime = 0
        epgLoads().clear()
        val main = openMain()
        press(main, KeyEvent.KEYCODE_MENU)
        val today = LocalDate.now()
        waitForDay(main, today)
        // The player is shrunk to 220 by 124 while the full guide is shown.
        assertEquals(listOf(220, 124), player(main).layoutParams.let { listOf(it.width, it.height) })
        val rows = rows(main)
        assertEquals(listOf("Demo 1", "Demo 2", "Demo Kids"), rows.keys.toList())
        val epg = AppGlobals.epgData[today.toString()]!!
        // zip pairs ids 101, 102 and 103 with the rows in screen order, so it relies on the key
        // order asserted above. Every cell title must be one of that channel's titles for the day.
        listOf(101, 102, 103).zip(rows.values).forEach { (id, cells) ->
            assertTrue(cells.isNotEmpty())
            assertTrue(epg[id]!!.map { it.title }.containsAll(cells.map { it.text.toString() }))
            // A cell cut by the row's left edge, such as the one on air, starts its title where it shows.
            cells.forEach { assertEquals(it.paddingRight + maxOf(0, -it.left), it.paddingLeft) }
        }

        press(main, KeyEvent.KEYCODE_BACK)
        assertFalse(isOpen(main))
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, player(main).layoutParams.width)
        // Closing the guide leads to an update_epg_load report. The wait ends when the value the
        // stub holds for user "1" equals AppGlobals.epgLoadTime.
        waitUntil(what = "update_epg_load") { epgLoads()["1"] == AppGlobals.epgLoadTime.toLong() }

        press(main, KeyEvent.KEYCODE_GUIDE)
        waitForDay(main, today)
        // The activated cell of Demo 2 is clicked. It must start channel 102 live and close the
        // guide.
        rows(main)["Demo 2"]!!.first { it.isActivated }.performClick()
        waitUntil(what = "Demo 2 live") { playingUri(main)?.endsWith("/live/102/index.m3u8") == true }
        assertFalse(isOpen(main))
    }

    @Test
    fun buttonLongPressAndMenuItemOpenTheGuideAndLiteModePausesThePlayerWithoutALoadReport() {
        // Lite mode is switched on through AppPrefs before the activity opens, so it takes effect
        // from the start.
        AppGlobals.epgLoadTime = 0
        epgLoads().clear()
        AppPrefs(RuntimeEnvironment.getApplication()).liteEpg = true
        val main = openMain()
        val view = player(main)
        // The three ways to open the guide are the EPG button, a one-second press on the picture,
        // and the EPG item of the menu that BACK opens.
        val opens = listOf<() -> Unit>(
            { main.findViewById<View>(R.id.epg_button).performClick() },
            {
                val t = SystemClock.uptimeMillis()
                view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100f, 100f, 0))
                // Idling one second between DOWN and UP lets the long-press timer fire. The UP
                // event carries t + 1000 to match.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
                view.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 100f, 100f, 0))
            },
            {
                press(main, KeyEvent.KEYCODE_BACK)
                shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView
                    .findViewById<View>(R.id.textViewEPG).performClick()
            },
        )
        opens.forEach { open ->
            open()
            waitForDay(main, LocalDate.now())
            // In lite mode the player is sized 0 by 0 and paused, unlike the 220 by 124 live
            // picture of the full guide.
            assertEquals(listOf(0, 0), view.layoutParams.let { listOf(it.width, it.height) })
            assertFalse(view.player!!.playWhenReady)
            press(main, KeyEvent.KEYCODE_BACK)
            assertFalse(isOpen(main))
            // After each close in lite mode, epgLoadTime reads -1.
            assertEquals(-1, AppGlobals.epgLoadTime)
        }
        // The half-second settle gives a delayed report time to arrive. The stub must still have
        // recorded nothing.
        settle(500)
        assertTrue(epgLoads().isEmpty())
    }

    @Test
    fun daysChangeThroughTheDialogsAndTabsWithUrlRetryAndEndedOrFutureProgrammesActByArchive() {
        val main = openMain()
        press(main, KeyEvent.KEYCODE_MENU)
        val today = LocalDate.now()
        waitForDay(main, today)

        // The right focus edge of a row asks for the next day, and confirming it loads tomorrow.
        assertEquals("Зареждане на следващ ден?", confirmDayDialog(main, GuideR.id.programguide_channel_right_focus))
        waitForDay(main, today.plusDays(1))
        val future = rows(main)["Demo 1"]!!.first()
        future.performClick()
        // Tomorrow's first programme has not started, so a click saves a reminder. The stored JSON
        // text must include its title.
        assertEquals("Ще бъдете уведомени, когато предаването е достъпно", latestToast())
        val reminders = main.getSharedPreferences("reminderPrefs", Context.MODE_PRIVATE).getString("reminders", "")!!
        assertTrue(reminders, reminders.contains(future.text.toString()))

        // The logo edge asks for the previous day.
        assertEquals("Зареждане на предходен ден?", confirmDayDialog(main, GuideR.id.programguide_channel_logo))
        waitForDay(main, today)

        // A previous-day prompt taken back with BACK leaves the next-day prompt going forward.
        row(main, "Demo 1").findViewById<View>(GuideR.id.programguide_channel_logo).requestFocus()
        shadowOf(Looper.getMainLooper()).idle()
        // The previous-day prompt is dismissed with BACK. The next line checks that the right edge
        // still offers the next day.
        ShadowDialog.getLatestDialog().onBackPressed()
        confirmDayDialog(main, GuideR.id.programguide_channel_right_focus)
        waitForDay(main, today.plusDays(1))

        // Yesterday's day file comes through a URL that has expired: the guide fetches the URLs again once.
        val yesterday = today.minusDays(1).toString()
        // Dropping the cached day forces a fetch through its URL. Rewriting exp to 1 makes that
        // URL one that has already run out.
        AppGlobals.epgData.remove(yesterday)
        AppGlobals.epgUrls.put(yesterday, AppGlobals.epgUrls.getString(yesterday).replace(Regex("exp=\\d+"), "exp=1"))
        // waitForDay below expects yesterday from the tab at index 7.
        com.dratarel.androidtvprogramguide.ProgramGuideFragment.tabDays.getTabAt(7)!!.view.performClick()
        waitForDay(main, today.minusDays(1))
        // The stored URL no longer carries exp=1, which shows the URLs were fetched again before
        // the day loaded.
        assertFalse(AppGlobals.epgUrls.getString(yesterday).contains("exp=1&"))

        // Yesterday's first Demo 2 programme only toasts. Demo 1's first programme plays from
        // /arch/101/ and closes the guide.
        rows(main)["Demo 2"]!!.first().performClick()
        assertEquals("Предаването НЕ е записано.", latestToast())
        rows(main)["Demo 1"]!!.first().performClick()
        waitUntil(what = "archive of Demo 1") { playingUri(main)?.contains("/arch/101/") == true }
        assertFalse(isOpen(main))
    }

    /** A remote's key through the window's view root, as the TV delivers it; smooth scrolls run out. */
    private fun remote(main: MainActivity, keyCode: Int) {
        // Keys are dispatched through the view root, so they take the window's normal input path,
        // where D-pad keys move focus between views.
        val root = main.window.decorView.viewRootImpl
        // The system gives the front window focus, and a window without it drops keys.
        if (!main.hasWindowFocus()) root.windowFocusChanged(true)
        for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) {
            val now = SystemClock.uptimeMillis()
            // Each key is built with FLAG_FROM_SYSTEM and a keyboard-and-D-pad source. A DOWN and
            // an UP event are sent in turn.
            root.dispatchInputEvent(KeyEvent(now, now, action, keyCode, 0, 0,
                KeyCharacterMap.VIRTUAL_KEYBOARD, 0, KeyEvent.FLAG_FROM_SYSTEM, InputDevice.SOURCE_KEYBOARD or InputDevice.SOURCE_DPAD))
            // Half a second of idling after each event lets a smooth scroll finish before focus is
            // read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        }
    }

    @Test
    fun dpadRightWalksARowsProgrammesOneByOneHoweverLongAndThenToTheNextDayPrompt() {
        val main = openMain()
        press(main, KeyEvent.KEYCODE_MENU)
        val today = LocalDate.now()
        waitForDay(main, today)
        val titles = AppGlobals.epgData[today.toString()]!![101]!!.map { it.title }
        val cells = row(main, "Demo 1").findViewById<View>(GuideR.id.row)
        // focused gives the text of the focused cell inside Demo 1's row, or null when focus is
        // elsewhere.
        fun focused() = cells.findFocus()?.let { (it as TextView).text.toString() }
        // DOWN brings focus into the grid, but the cell it lands on can vary. LEFT is then pressed
        // at most titles.size times until the first title has focus.
        remote(main, KeyEvent.KEYCODE_DPAD_DOWN)
        repeat(titles.size) { if (focused() != titles.first()) remote(main, KeyEvent.KEYCODE_DPAD_LEFT) }
        assertEquals(titles.first(), focused())
        // Each RIGHT must land on the very next title, whatever the programme's length.
        titles.drop(1).forEach { title ->
            remote(main, KeyEvent.KEYCODE_DPAD_RIGHT)
            assertEquals(title, focused())
        }
        // RIGHT on the last programme opens the next-day prompt. The nullable lookup turns a
        // missing title into the text "null", so the assertion fails.
        remote(main, KeyEvent.KEYCODE_DPAD_RIGHT)
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertEquals("Зареждане на следващ ден?", dialog.findViewById<TextView?>(GuideR.id.alert_dialog_title)?.text.toString())
    }
}
