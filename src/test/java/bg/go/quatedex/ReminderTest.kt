/*
 * Checks the app's reminder checker under Robolectric against the backend replacement. Reminders
 * are built from real guide entries and saved through ReminderStore. The main looper's clock is
 * then pushed forward 30 seconds at a time so the checker runs, and reminder dialogs are picked
 * out of all shown dialogs by their title prefix. The first test also destroys MainActivity and
 * launches a new one, to see pending reminders read back from storage, and then reads the JSON
 * kept in the reminderPrefs preferences. The second test answers four dialogs and reads the
 * player's URL to tell which stream, if any, each answer started.
 */
package bg.go.quatedex

import android.app.Dialog
import android.os.Looper
import android.view.View
import android.widget.TextView
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.threeten.bp.LocalDate
import java.time.Duration

class ReminderTest : TvTestSupport() {

    @Test
    fun theCheckerShowsEachDueReminderOnceEvery30SecondsAndSavedRemindersSurviveARestart() {
        val first = launchMain()
        val main = first.get()
        val store = ReminderStore(main)
        // airing1 is the programme on air now on channel 101. future is the first programme of
        // tomorrow on channel 102, so it cannot fall due while the test runs.
        val airing1 = reminder(main, 0, 101, ::airing)
        val future = reminder(main, 1, 102) { true }
        store.save(airing1)
        store.save(future)
        // airing1 is already due here, yet no dialog may appear before the checker's 30-second
        // period has passed.
        settle()
        assertTrue(reminderDialogs().isEmpty())

        tick()
        waitUntil(what = "reminder dialog") { reminderDialogs().size == 1 }
        val dialog = reminderDialogs()[0]
        assertTrue(dialog.isShowing)
        // Channels 101 and 102 are named 'Demo 1' and 'Demo 2' in the message. The start time
        // after 'започващо в ' is left unchecked.
        assertTrue(message(dialog), message(dialog).startsWith("Предаването '${airing1.showName}' по канал 'Demo 1' започващо в "))
        // Reminder dialogs keep the exit-app button hidden.
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.exitAppButton).visibility)
        // A second run of the checker must not show the same reminder again, so the count stays at
        // one.
        tick()
        settle()
        assertEquals(1, reminderDialogs().size)

        val airing2 = reminder(main, 0, 102, ::airing)
        store.save(airing2)
        // Once the first activity is destroyed, the new MainActivity can only learn of airing2
        // from storage. ShadowDialog still lists the first dialog, so a count of two means exactly
        // one new dialog.
        first.pause().stop().destroy()
        launchMain()
        waitUntil(what = "reminder after restart") { reminderDialogs().size == 2 }
        assertTrue(message(reminderDialogs()[1]).contains("'${airing2.showName}' по канал 'Demo 2'"))
        tick()
        settle()
        assertEquals(2, reminderDialogs().size)
        // After airing2 was shown, the saved list must still hold future but no longer airing2.
        // The check matches the raw "progId":<id> text of the stored JSON.
        val saved = main.getSharedPreferences("reminderPrefs", 0).getString("reminders", "")!!
        assertTrue(saved, saved.contains("\"progId\":${future.progId}") && !saved.contains("\"progId\":${airing2.progId}"))
    }

    @Test
    fun confirmingPlaysTheShowLiveOrFromTheArchiveAndDecliningPlaysNothing() {
        val main = launchMain().get()
        val store = ReminderStore(main)
        // archived is the first programme of yesterday on channel 101, so it has already ended.
        val archived = reminder(main, -1, 101) { true }
        // The destructuring below names the dialogs in this save order, so the test relies on the
        // checker showing them in the order they were saved.
        listOf(reminder(main, 0, 102, ::airing), archived, reminder(main, -1, 102) { true }, reminder(main, 0, 101, ::airing))
            .forEach { store.save(it) }
        tick()
        waitUntil(what = "four reminder dialogs") { reminderDialogs().size == 4 }
        val (live, archive, noArchive, declined) = reminderDialogs()

        click(live, R.id.positiveButton)
        assertFalse(live.isShowing)
        // Confirming the reminder for the programme on air on channel 102 plays its live playlist.
        waitUntil(what = "Demo 2 live") { playingUri(main)?.endsWith("/live/102/index.m3u8") == true }
        click(archive, R.id.positiveButton)
        // Confirming the ended programme on channel 101 plays the archive playlist for that
        // programme id. playingUri has already dropped the signed query.
        waitUntil(what = "archive") { playingUri(main)?.endsWith("/arch/101/${archived.progId}/index.m3u8") == true }
        click(noArchive, R.id.positiveButton)
        assertEquals("Съжаляваме, но предаването вече е свършило, а каналът не се записва.", latestToast())
        click(declined, R.id.negativeButton)
        assertFalse(declined.isShowing)
        // After No and a second of settling, the player must still hold the archive URL. This
        // shows that neither the ended programme without an archive nor the declined dialog
        // changed what plays.
        settle(1000)
        assertTrue(playingUri(main)!!.endsWith("/arch/101/${archived.progId}/index.m3u8"))
    }

    /** Logs in and opens MainActivity, keeping its controller so that it can be closed for a restart. */
    private fun launchMain(): ActivityController<MainActivity> {
        val controller = Robolectric.buildActivity(MainActivity::class.java, logIn(start(LoginActivity::class.java))).setup()
        // Both conditions are needed because reminder() reads today's programmes from
        // AppGlobals.epgData, which must be filled before a test builds its reminders.
        waitUntil(what = "first channel and today's programmes") {
            playingUri(controller.get()) != null && controller.get().isEpgInitialLoadComplete
        }
        return controller
    }

    /** A reminder for the first programme of day today+[offset] on channel [chId] that [pick] accepts. */
    private fun reminder(main: MainActivity, offset: Long, chId: Int, pick: (Reminder) -> Boolean): Reminder {
        val day = LocalDate.now().plusDays(offset).toString()
        // Days not yet in epgData, such as yesterday or tomorrow, are fetched in a blocking call
        // so the lookups below find them.
        if (AppGlobals.epgData[day] == null) runBlocking { EPGUtils.getEpgSequentially(day) }
        val channel = main.channelList.first { it.channelId == chId }
        // first(pick) throws if no programme matches. With ::airing, for example, it takes the
        // entry whose start and end enclose the current second.
        return AppGlobals.epgData[day]!![chId]!!.map { Reminder.fromEpg(it, channel) }.first(pick)
    }

    /**
     * Half-open interval in epoch seconds: with startS 1000 and endS 2000, a now of 1000 counts as
     * airing and a now of 2000 does not.
     */
    private fun airing(r: Reminder) = (System.currentTimeMillis() / 1000).let { r.startS <= it && it < r.endS }

    /** Lets the 30-second reminder checker run once more. */
    private fun tick() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))

    private fun message(d: Dialog) = d.findViewById<TextView>(R.id.alertDialogTitle).text.toString()

    /**
     * Other dialogs are left out, and so are dialogs without that title view, because the safe
     * call gives null for them.
     */
    private fun reminderDialogs() =
        ShadowDialog.getShownDialogs().filter { it.findViewById<TextView>(R.id.alertDialogTitle)?.text?.startsWith("Предаването '") == true }

    private fun click(d: Dialog, button: Int) {
        d.findViewById<View>(button).performClick()
        // Idling after the click runs whatever the click handler posted before the test checks its
        // effects.
        shadowOf(Looper.getMainLooper()).idle()
    }
}
