/*
 * Tests the channel reorder screen that the BACK popup menu opens. DPAD keys pick, move and drop a
 * channel in OrderFragment's list, and BACK then asks whether to save. The first test saves
 * through the backend replacement and expects both the main channel list and
 * AppGlobals.channelList in the new order. Its finally block sends the order 101, 102, 103 back,
 * because the replacement starts only once per JVM and keeps each user's saved order in memory
 * while it runs. The second test expects the earlier order back both after No and after a save
 * that the server refuses.
 */
package bg.go.quatedex

import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.ListView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

class ReorderTest : TvTestSupport() {

    @Test
    fun keysMoveAPickedChannelAndYesSavesTheOrderAndReloadsTheList() {
        val main = openMain()
        try {
            val list = openReorder(main)
            assertEquals(ORIGINAL, shown(list))
            key(main, KeyEvent.KEYCODE_DPAD_CENTER) // pick "Demo 1"
            // With Demo 1 picked, DOWN moves the channel itself, not only the cursor.
            key(main, KeyEvent.KEYCODE_DPAD_DOWN)
            assertEquals(listOf("Demo 2", "Demo 1", "Demo Kids"), shown(list))
            key(main, KeyEvent.KEYCODE_DPAD_DOWN)
            key(main, KeyEvent.KEYCODE_DPAD_CENTER) // drop it last
            key(main, KeyEvent.KEYCODE_DPAD_UP) // only moves the cursor now
            // The UP pressed after the drop has left the list as MOVED.
            assertEquals(MOVED, shown(list))
            answer(main, R.id.positiveButton)
            // Waits for both the fragment's removal and the main list showing the saved order.
            waitUntil(what = "saved order in the list") { orderFragment(main) == null && names(main) == MOVED }
            // Channel ids 101, 102 and 103 belong to Demo 1, Demo 2 and Demo Kids, so MOVED is the
            // id order 102, 103, 101.
            assertEquals(listOf(102, 103, 101), AppGlobals.channelList!!.map { it.channelId })
            assertEquals(View.VISIBLE, main.findViewById<View>(R.id.my_list_view).visibility)
        } finally {
            // Runs even when an assertion fails, so later tests start from the first order.
            saveOrder(101, 102, 103)
        }
    }

    @Test
    fun noAndARefusedSaveRestoreTheOrderFromBefore() {
        val main = openMain()
        var list = openReorder(main)
        move(main)
        answer(main, R.id.negativeButton)
        // After No, the list shows the first order at once, before the main list is reloaded.
        assertEquals(ORIGINAL, shown(list))
        waitUntil(what = "reloaded list") { orderFragment(main) == null && names(main) == ORIGINAL }

        press(main, KeyEvent.KEYCODE_BACK) // closes the channel list
        list = openReorder(main)
        move(main)
        val token = AppGlobals.token
        AppGlobals.token = "expired" // the server refuses the save: wrong session
        answer(main, R.id.positiveButton)
        waitUntil(what = "error dialog") { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.okBtn) != null }
        // The token is put back as soon as the error dialog shows, before OK is pressed and the
        // main list reloads.
        AppGlobals.token = token
        val error = ShadowDialog.getLatestDialog()
        assertEquals("Промените не бяха запазени.", error.findViewById<TextView>(R.id.title_header).text.toString())
        error.findViewById<View>(R.id.okBtn).performClick()
        assertEquals(ORIGINAL, shown(list))
        waitUntil(what = "reloaded list") { orderFragment(main) == null && names(main) == ORIGINAL }
    }

    /**
     * Reads the latest popup window on each call, because each menu click opens a new one.
     */
    private fun popup(): View = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView

    private fun openReorder(main: MainActivity): ListView {
        press(main, KeyEvent.KEYCODE_BACK)
        // BACK opens the popup menu. Its order row opens a second popup, and that popup's reorder
        // row opens OrderFragment.
        popup().findViewById<View>(R.id.textViewOrder).performClick()
        popup().findViewById<View>(R.id.textViewReorderChannels).performClick()
        // Waits for the list to hold focus, not just to exist, before any key is sent.
        waitUntil(what = "order screen") { orderFragment(main)?.view?.findViewById<ListView>(R.id.channel_list_view)?.hasFocus() == true }
        return orderFragment(main)!!.requireView().findViewById(R.id.channel_list_view)
    }

    private fun orderFragment(main: MainActivity) =
        main.supportFragmentManager.findFragmentByTag("OrderFragment") as OrderFragment?

    /** Presses a key, then lets the fragment's key lock (33 ms) run out. */
    private fun key(main: MainActivity, keyCode: Int) {
        press(main, keyCode)
        // 50 ms of looper time outlasts the 33 ms lock, so the next key is not swallowed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    }

    private fun move(main: MainActivity) {
        key(main, KeyEvent.KEYCODE_DPAD_CENTER)
        key(main, KeyEvent.KEYCODE_DPAD_DOWN)
        // Demo 2 in first place shows that the picked Demo 1 moved down one row.
        assertEquals("Demo 2", orderFragment(main)!!.channelList[0].channelName)
    }

    /** BACK asks whether to save; clicks the given answer. */
    private fun answer(main: MainActivity, button: Int) {
        press(main, KeyEvent.KEYCODE_BACK)
        val ask = ShadowDialog.getLatestDialog()
        assertEquals("Желаете ли да си запазите промените?", ask.findViewById<TextView>(R.id.alertDialogTitle).text.toString())
        ask.findViewById<View>(button).performClick()
    }

    /** The names in the rows the list draws. */
    private fun shown(list: ListView): List<String> {
        // Idling 20 ms lets the list lay out its rows. childCount counts only the rows that have
        // been laid out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.channel_name).text.toString() }
    }

    private fun names(main: MainActivity): List<String> {
        // A missing adapter gives an empty list, so waitUntil keeps polling instead of throwing.
        val adapter = main.findViewById<ListView>(R.id.my_list_view).adapter ?: return emptyList()
        return (0 until adapter.count).map { (adapter.getItem(it) as Channel).channelName }
    }

    companion object {
        val ORIGINAL = listOf("Demo 1", "Demo 2", "Demo Kids")
        val MOVED = listOf("Demo 2", "Demo Kids", "Demo 1")
    }
}
