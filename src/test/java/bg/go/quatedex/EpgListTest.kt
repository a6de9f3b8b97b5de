/*
 * Robolectric tests for the per-channel programme list next to the channel list in MainActivity.
 * openChannelList clears cached EPG days, waits for today's first load and shows the channel list.
 * openEpgList then opens the programme list for the focused channel and waits until yesterday's
 * prefetch finishes. The tests check how the list opens or is skipped and which row is selected.
 * They also check that UP and DOWN at the ends, or the small-screen buttons, move one day within
 * limits and load days not yet held. Other tests check that clicks save reminders or play archive
 * and on-air shows. rows, shownDay, select and click read and drive the list through its adapter,
 * idling the main looper after each step.
 */
package bg.go.quatedex

import android.app.ProgressDialog
import android.content.Context
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.threeten.bp.LocalDate
import org.threeten.bp.LocalTime
import org.threeten.bp.format.DateTimeFormatter

class EpgListTest : TvTestSupport() {

    @Test
    fun rightOnAChannelOpensTodaysProgrammesAndTheOneNowAiringPlaysFromItsStart() {
        val main = openChannelList()
        press(main, KeyEvent.KEYCODE_DPAD_RIGHT)
        val list = main.epgListView
        assertEquals(View.VISIBLE, list.visibility)
        val rows = rows(main)
        // Today's demo data for the first channel holds 12 programmes.
        assertEquals(12, rows.size)
        val now = LocalTime.now().toSecondOfDay()
        // The current row is the first whose start_s is at or before now's second of day and whose
        // end_s is after it. indexOfFirst gives -1 when none matches.
        val current = rows.indexOfFirst { now >= it.start_s && now < it.end_s }
        assertEquals(current, list.selectedItemPosition)
        // A fresh row view is built through the adapter, so the check does not depend on which
        // rows are laid out.
        val first = list.adapter.getView(0, null, list)
        val today = LocalDate.now()
        assertEquals(
            listOf("00:00", "06:00", "Нощен блок", "Повторения от деня.", Utils.getEpgDayShortName(today.toString()),
                today.format(DateTimeFormatter.ofPattern("dd.MM"))),
            listOf(R.id.epg_start_time, R.id.epg_end_time, R.id.epg_title, R.id.epg_description, R.id.epg_day, R.id.epg_date)
                .map { first.findViewById<TextView>(it).text.toString() })
        assertEquals(View.VISIBLE, first.findViewById<ImageView>(R.id.show_rec).visibility)

        // Clicking the show on air plays it from its start through /arch/101/cur/<id>.m3u8 and
        // hides the list.
        click(main, current)
        waitUntil(what = "current show from its start") { playingUri(main)?.endsWith("/arch/101/cur/${rows[current].id}.m3u8") == true }
        assertEquals(View.GONE, list.visibility)
    }

    @Test
    fun aChannelWithoutProgrammesToastsAndWithTheSettingOffRightSkipsTheList() {
        val main = openChannelList()
        val catalog = main.findViewById<Button>(R.id.catalogButton)
        val prefs = main.getSharedPreferences("checkboxPrefs", Context.MODE_PRIVATE)
        // commit writes synchronously, so the next key already sees the setting.
        prefs.edit().putBoolean("epgListChecked", false).commit()
        press(main, KeyEvent.KEYCODE_DPAD_RIGHT)
        // With the setting off, RIGHT moves focus to the catalog button and leaves the list
        // hidden.
        assertTrue(catalog.hasFocus())
        assertEquals(View.GONE, main.epgListView.visibility)

        prefs.edit().putBoolean("epgListChecked", true).commit()
        press(main, KeyEvent.KEYCODE_DPAD_LEFT)
        // LEFT returns focus to the channel list, and the two DOWN presses reach the third
        // channel, Demo Kids.
        press(main, KeyEvent.KEYCODE_DPAD_DOWN)
        press(main, KeyEvent.KEYCODE_DPAD_DOWN)
        AppGlobals.epgData[LocalDate.now().toString()]!!.remove(103) // the day's file lists no Demo Kids
        press(main, KeyEvent.KEYCODE_DPAD_RIGHT)
        // With no programmes for that channel, RIGHT shows a toast, keeps the list hidden and
        // moves focus to the catalog button.
        assertEquals("Лист с предавания за този канал НЯМА!", latestToast())
        assertEquals(View.GONE, main.epgListView.visibility)
        assertTrue(catalog.hasFocus())
    }

    @Test
    fun upOnTheFirstRowAndDownOnTheLastMoveOneDayWithinTodayMinus8ToTomorrow() {
        val main = openEpgList()
        val list = main.epgListView
        val today = LocalDate.now()
        select(main, list.count - 1)
        // DOWN on the last row of today loads tomorrow and selects its first row.
        press(main, KeyEvent.KEYCODE_DPAD_DOWN) // tomorrow is not loaded yet
        waitUntil(what = "tomorrow") { !main.isRequestInProgress }
        assertEquals(today.plusDays(1), shownDay(main))
        assertEquals(0, list.selectedItemPosition)
        select(main, list.count - 1)
        // A second DOWN at tomorrow's end stays on tomorrow, so tomorrow is the upper limit.
        press(main, KeyEvent.KEYCODE_DPAD_DOWN)
        assertEquals(today.plusDays(1), shownDay(main))

        // Each pass presses UP on the first row. Pass 0 goes from tomorrow to today, and passes 1
        // to 8 reach today minus 8. Pass 9 stays on today minus 8 with row 0 still selected, since
        // no move happened.
        for (back in 0L..9L) {
            select(main, 0)
            press(main, KeyEvent.KEYCODE_DPAD_UP)
            waitUntil(what = "day -$back") { !main.isRequestInProgress }
            assertEquals(today.minusDays(minOf(back, 8L)), shownDay(main))
            assertEquals(if (back < 9) list.count - 1 else 0, list.selectedItemPosition)
        }
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp-land-television")
    fun onASmallScreenTheDayButtonsMoveOneDayAndLoadAMissingOne() {
        val main = openEpgList()
        val list = main.epgListView
        val up = main.findViewById<Button>(R.id.goUpInEpgList)
        val down = main.findViewById<Button>(R.id.goDownInEpgList)
        assertEquals(listOf(View.VISIBLE, View.VISIBLE), listOf(up.visibility, down.visibility))
        val today = LocalDate.now()
        val loaders = progressDialogs()
        down.performClick() // tomorrow is not loaded yet
        // UP pressed while tomorrow loads does not move the day. It adds its own progress dialog,
        // so two more dialogs have been shown in all.
        up.performClick() // while it loads: the loading state, no move
        waitUntil(what = "tomorrow") { !main.isRequestInProgress }
        assertEquals(today.plusDays(1), shownDay(main))
        assertEquals(0, list.selectedItemPosition)
        assertEquals(loaders + 2, progressDialogs())
        down.performClick()
        // DOWN at tomorrow stays put. settle waits instead of polling because no request starts.
        settle()
        assertEquals(today.plusDays(1), shownDay(main))

        up.performClick()
        waitUntil(what = "today") { !main.isRequestInProgress }
        assertEquals(today, shownDay(main))
        // Yesterday is taken out of the cache, so the next UP has to load it again. Moving back a
        // day selects the last row.
        AppGlobals.epgData.remove(today.minusDays(1).toString()) // yesterday is missing again
        up.performClick()
        waitUntil(what = "yesterday") { !main.isRequestInProgress }
        assertEquals(today.minusDays(1), shownDay(main))
        assertEquals(list.count - 1, list.selectedItemPosition)
    }

    @Test
    fun aFutureShowOrAnyWithoutArchiveSavesAReminderAndAnEndedOnePlaysFromTheArchive() {
        val main = openEpgList()
        select(main, main.epgListView.count - 1)
        // Tomorrow's programmes are all in the future, so the first row's click only saves a
        // reminder and leaves the list open.
        press(main, KeyEvent.KEYCODE_DPAD_DOWN) // tomorrow, whose programmes are all still to come
        waitUntil(what = "tomorrow") { !main.isRequestInProgress }
        val future = rows(main).first()
        click(main, 0)
        assertEquals("Ще бъдете уведомени, когато предаването е достъпно", latestToast())
        assertEquals(View.VISIBLE, main.epgListView.visibility)

        press(main, KeyEvent.KEYCODE_BACK)
        press(main, KeyEvent.KEYCODE_DPAD_DOWN)
        // BACK, DOWN and RIGHT open the second channel's list, whose first programme, like any
        // without an archive, is saved as a reminder.
        press(main, KeyEvent.KEYCODE_DPAD_RIGHT) // Demo 2 keeps no archive
        val noArchive = rows(main).first()
        click(main, 0)
        val saved = main.getSharedPreferences("reminderPrefs", Context.MODE_PRIVATE).getString("reminders", "")!!
        // The saved reminders are JSON text, matched by each programme's progId.
        assertTrue(saved, saved.contains("\"progId\":${future.id}") && saved.contains("\"progId\":${noArchive.id}"))

        press(main, KeyEvent.KEYCODE_BACK)
        press(main, KeyEvent.KEYCODE_DPAD_UP)
        press(main, KeyEvent.KEYCODE_DPAD_RIGHT)
        // The channel is opened again and the wait lets yesterday's prefetch end. UP on the first
        // row then shows yesterday at once, and a click plays its archive.
        waitUntil(what = "yesterday prefetched") { !main.isRequestInProgress }
        select(main, 0)
        press(main, KeyEvent.KEYCODE_DPAD_UP)
        val past = rows(main).first()
        assertEquals(LocalDate.now().minusDays(1), shownDay(main))
        click(main, 0)
        waitUntil(what = "archive") { playingUri(main)?.endsWith("/arch/101/${past.id}/index.m3u8") == true }
    }

    private fun openChannelList(): MainActivity {
        // Cached days are cleared so the first load happens from scratch for every test using this
        // helper.
        AppGlobals.epgData.clear()
        val main = openMain()
        waitUntil(what = "today's programmes") { main.isEpgInitialLoadComplete }
        press(main, KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals(View.VISIBLE, main.channelListView.visibility)
        return main
    }

    private fun openEpgList(): MainActivity {
        val main = openChannelList()
        press(main, KeyEvent.KEYCODE_DPAD_RIGHT)
        waitUntil(what = "yesterday prefetched") { !main.isRequestInProgress }
        return main
    }

    /**
     * Rows are read as EPG items from the adapter, not from views, so rows off screen count too.
     */
    private fun rows(main: MainActivity): List<EPG> =
        (0 until main.epgListView.count).map { main.epgListView.adapter.getItem(it) as EPG }

    /**
     * shownDay takes the day from the first row's tv_date. It throws when the list is empty.
     */
    private fun shownDay(main: MainActivity): LocalDate = LocalDate.parse(rows(main).first().tv_date)

    /**
     * getShownDialogs keeps every dialog shown so far, so the count only grows and callers compare
     * differences.
     */
    private fun progressDialogs() = ShadowDialog.getShownDialogs().count { it is ProgressDialog }

    private fun select(main: MainActivity, position: Int) {
        main.epgListView.setSelection(position)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun click(main: MainActivity, position: Int) {
        select(main, position)
        val list = main.epgListView
        // performItemClick gets a view newly built by the adapter, the row's position and its id,
        // then idling runs the click's work.
        list.performItemClick(list.adapter.getView(position, null, list), position, list.adapter.getItemId(position))
        shadowOf(Looper.getMainLooper()).idle()
    }
}
