/*
 * Robolectric tests of live TV in MainActivity. They cover the first channel played at start,
 * channel keys, typed numbers and last channel, and the channel list with its focus chain and EPG
 * titles. They also cover menu categories, the alphabetical order toggle, PIN locking, service
 * errors, device deactivation, and the on-screen up button and vertical fling. Most steps press a
 * key or click, then poll shared state with waitUntil until the expected URL, dialog, toast or
 * list appears. Small helpers write preferences, open the list and menu popups, and read the
 * list's views and adapter items. Changes to shared backend data are undone in finally blocks so
 * an assertion failure does not leave them behind.
 */
package bg.go.quatedex

import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.google.gson.JsonPrimitive
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

class LiveTvTest : TvTestSupport() {

    @Test
    fun startPlaysTheFirstChannelLiveAndLoadsTodaysEpgInTheBackground() {
        // Both caches are emptied so that the start-up loads today's EPG and its URLs itself.
        AppGlobals.epgData.clear()
        AppGlobals.epgUrls = JSONObject()
        val main = openMain()
        assertEquals("https://tv.example/live/101/index.m3u8", playingUri(main))
        assertEquals("01", text(main, R.id.top_channel_position))
        assertTrue(text(main, R.id.top_channel_description).isNotEmpty())
        waitUntil(what = "today's EPG") { main.isEpgInitialLoadComplete }
        assertEquals(setOf(101, 102, 103), AppGlobals.epgData[Utils.getCurrentDateStr()]?.keys)
        // The handler still holding runnableGetEpgUrl shows that a periodic URL refresh is
        // scheduled.
        assertTrue("EPG-URL refresh timer", main.handlerForGetEpgUrl.hasCallbacks(main.runnableGetEpgUrl))
    }

    @Test
    fun channelKeysWrapAndTypedNumbersAndLastChannelTune() {
        // With PIN checks off, the locked third channel plays without a prompt.
        setting("pinChecked", false)
        val main = openMain()
        // CHANNEL_DOWN from channel 101 wraps to 103, and DPAD_UP from 103 wraps back to 101.
        zap(main, KeyEvent.KEYCODE_CHANNEL_DOWN, 103)
        zap(main, KeyEvent.KEYCODE_DPAD_UP, 101)
        press(main, KeyEvent.KEYCODE_2)
        assertEquals("2", text(main, R.id.topRightTextView))
        // A typed digit is shown at once and tuned after a pause. Advancing the clock by 2.1
        // seconds lets that pause run out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100))
        waitUntil(what = "typed channel") { playingUri(main)!!.contains("/102/") }
        assertEquals(View.INVISIBLE, main.findViewById<View>(R.id.topRightTextView).visibility)
        zap(main, KeyEvent.KEYCODE_LAST_CHANNEL, 101)
        press(main, KeyEvent.KEYCODE_3)
        // DPAD_CENTER tunes the typed 3 straight away instead of waiting.
        zap(main, KeyEvent.KEYCODE_DPAD_CENTER, 103)
    }

    @Test
    fun channelListShowsRowsWalksTheFocusChainAndPlaysAPickedRow() {
        // With the setting off, RIGHT on the list moves focus to the catalog button instead of
        // opening programmes, which the focus walk below relies on.
        setting("epgListChecked", false)
        val main = openMain()
        val list = openList(main)
        // Each row renders as "number name recVisible", and only Demo 1 shows the recording mark.
        assertEquals(listOf("01 Demo 1 true", "02 Demo 2 false", "03 Demo Kids false"), rows(list).map {
            "${text(it, R.id.channel_number)} ${text(it, R.id.channel_name)} ${it.findViewById<View>(R.id.channel_rec).visibility == View.VISIBLE}"
        })
        assertTrue(text(rows(list)[0], R.id.show_title).isNotEmpty())
        // A show that began a moment ago and runs past midnight is the one on air.
        val now = Utils.getNowSecs() - 30
        val today = AppGlobals.epgData[Utils.getCurrentDateStr()]!!
        today[101] = arrayListOf(EPG(1, 101, Utils.convertSecondsToHHMM(now), "00:30", "Нощен филм", "", true, now, 1800, Utils.getCurrentDateStr()))
        main.channelAdapter!!.updateData()
        // layOut lets the list redraw after updateData, so the first row shows the injected title.
        assertEquals("Нощен филм", text(rows(layOut(list))[0], R.id.show_title))
        val catalog = main.findViewById<View>(R.id.catalogButton)
        val menu = main.findViewById<View>(R.id.menuButton)
        assertTrue(list.hasFocus())
        // The focus chain runs list, catalog, menu on RIGHT and back again on LEFT. A LEFT on the
        // list hides it.
        press(main, KeyEvent.KEYCODE_DPAD_RIGHT); assertTrue(catalog.hasFocus())
        press(main, KeyEvent.KEYCODE_DPAD_RIGHT); assertTrue(menu.hasFocus())
        press(main, KeyEvent.KEYCODE_DPAD_LEFT); assertTrue(catalog.hasFocus())
        press(main, KeyEvent.KEYCODE_DPAD_LEFT); assertTrue(list.hasFocus())
        press(main, KeyEvent.KEYCODE_DPAD_LEFT)
        assertEquals(View.GONE, list.visibility)
        openList(main)
        // The row view at index 1 is clicked with the adapter's id. It must tune channel 102 and
        // hide the list.
        list.performItemClick(rows(list)[1], 1, list.adapter.getItemId(1))
        waitUntil(what = "picked channel") { playingUri(main)!!.contains("/102/") }
        assertEquals(View.GONE, list.visibility)
    }

    @Test
    fun aCategoryFromTheMenuReloadsTheListWithItsChannels() {
        val main = openMain()
        // Picking the category reloads the list with its channels only and shows it. BACK then
        // reopens the menu for the next pick.
        pickCategory(main, "Детски")
        waitUntil(what = "filtered list") { listOf("Demo Kids") == names(main) }
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.my_list_view).visibility)
        press(main, KeyEvent.KEYCODE_BACK)
        pickCategory(main, "Всички")
        waitUntil(what = "full list") { names(main).size == 3 }
    }

    @Test
    fun theOrderPopupTurnsAlphabeticalOrderOnAndOff() {
        val main = openMain()
        // The user's saved order is set to the reverse of the ids before the list is reloaded.
        saveOrder(103, 102, 101) // the user's saved order, as the reorder screen would send it
        try {
            pickCategory(main, "Всички")
            waitUntil(what = "reloaded list") { names(main) == listOf("Demo Kids", "Demo 2", "Demo 1") }
            press(main, KeyEvent.KEYCODE_BACK)
            // toggleAlpha returns the label shown before its click. An unchecked box turns
            // alphabetical order on, and a checked one returns to the saved order.
            assertEquals("☐ По азбучен ред", toggleAlpha(main))
            assertEquals(listOf("Demo 1", "Demo 2", "Demo Kids"), names(main))
            assertEquals("✔ По азбучен ред", toggleAlpha(main))
            assertEquals(listOf("Demo Kids", "Demo 2", "Demo 1"), names(main))
        } finally {
            // The default order is restored even if an assertion above fails.
            saveOrder(101, 102, 103)
        }
    }

    @Test
    fun aLockedChannelAsksForThePinAndAWrongPinDoesNotPlayIt() {
        // Storing a PIN locks channel 3, so CHANNEL_DOWN from the first channel asks to unlock it.
        RuntimeEnvironment.getApplication().getSharedPreferences("pinPrefs", 0).edit().putString("pin", "123456").commit()
        val main = openMain()
        press(main, KeyEvent.KEYCODE_CHANNEL_DOWN)
        waitUntil(what = "unlock question") { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.alertDialogTitle) != null }
        val ask = ShadowDialog.getLatestDialog()
        assertEquals("Канал 3 е заключен! Отключване?", ask.findViewById<TextView>(R.id.alertDialogTitle).text.toString())
        ask.findViewById<View>(R.id.positiveButton).performClick()
        val pin = ShadowDialog.getLatestDialog()
        assertEquals("Въведете ПИН:", pin.findViewById<TextView>(R.id.pinDialogTitle).text.toString())
        // Setting the text is enough to check the PIN; a wrong one toasts and nothing plays.
        pin.findViewById<EditText>(R.id.pinEditText).setText("654321")
        settle()
        assertEquals("Невалиден ПИН", latestToast())
        assertNull(playingUri(main))
        pin.findViewById<EditText>(R.id.pinEditText).setText("123456")
        waitUntil(what = "unlocked channel") { playingUri(main) == "https://tv.example/live/103/index.m3u8" }
        // The right PIN plays channel 103 and closes the PIN dialog.
        assertTrue(!pin.isShowing)
    }

    @Test
    fun aRefusedStreamRequestShowsToastFiveAndADeviceDeactivatedMeanwhileOpensTheDeactivatedDialog() {
        val main = openMain()
        val token = AppGlobals.token
        // With the token swapped for "expired", the stream request is refused. It gives toast
        // number 5 and leaves channel 101 playing.
        AppGlobals.token = "expired"
        press(main, KeyEvent.KEYCODE_CHANNEL_UP)
        waitUntil(what = "toast") { latestToast() == "Грешка в услугата (№5)! Пробвайте пак по-късно!" }
        assertEquals("https://tv.example/live/101/index.m3u8", playingUri(main))

        // The server deactivates this device while it watches: get_url answers without a stream.
        AppGlobals.token = token
        val deactivated = backendData().getAsJsonArray("deactivated_devices")
        // DEVICE is added to the backend data's deactivated list. The finally block removes it by
        // value as a JsonPrimitive, which matches by equality.
        deactivated.add(DEVICE)
        try {
            press(main, KeyEvent.KEYCODE_CHANNEL_UP)
            waitUntil(what = "deactivated dialog") { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.deviceReloginBtn) != null }
        } finally {
            deactivated.remove(JsonPrimitive(DEVICE))
        }
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.deviceReloginBtn).performClick()
        // Relogin turns auto-login off, starts LoginActivity and finishes the main activity.
        assertEquals(false, AppGlobals.doesAutoLogin)
        assertEquals(LoginActivity::class.java.name, nextStarted()?.component?.className)
        assertTrue(main.isFinishing)
    }

    @Test
    fun theControllersUpButtonAndAVerticalFlingChangeTheChannel() {
        val main = openMain()
        // RIGHT brings up the controls holding the up button.
        press(main, KeyEvent.KEYCODE_DPAD_RIGHT)
        main.findViewById<View>(R.id.up_button).performClick()
        waitUntil(what = "channel 102") { playingUri(main) == "https://tv.example/live/102/index.m3u8" }
        // The fling is sent only after the up button's request finishes.
        waitUntil(what = "request done") { !main.isRequestInProgress }
        // A finger moving down the picture is a fling down.
        val view = main.findViewById<View>(R.id.exoPlayerView)
        val t = SystemClock.uptimeMillis()
        // DOWN, MOVE and UP go from y 100 to 400 at 20 ms steps, so the fling runs down the
        // picture.
        listOf(MotionEvent.ACTION_DOWN to 100f, MotionEvent.ACTION_MOVE to 250f, MotionEvent.ACTION_UP to 400f).forEachIndexed { i, (action, y) ->
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20L * i, action, 400f, y, 0))
        }
        // zap is used here for its wait: the fling must return playback to channel 101.
        zap(main, KeyEvent.KEYCODE_UNKNOWN, 101)
    }

    private fun setting(key: String, on: Boolean) =
        RuntimeEnvironment.getApplication().getSharedPreferences("checkboxPrefs", 0).edit().putBoolean(key, on).commit()

    private fun zap(main: MainActivity, key: Int, channelId: Int) {
        press(main, key)
        waitUntil(what = "channel $channelId") { playingUri(main) == "https://tv.example/live/$channelId/index.m3u8" }
    }

    private fun openList(main: MainActivity): ListView {
        press(main, KeyEvent.KEYCODE_DPAD_CENTER)
        val list = main.findViewById<ListView>(R.id.my_list_view)
        // The list counts as open only once it is visible and layOut has given it child rows.
        waitUntil(what = "channel list") { list.visibility == View.VISIBLE && layOut(list).childCount > 0 }
        return list
    }

    private fun layOut(list: ListView): ListView {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        return list
    }

    /**
     * Only the rows currently laid out as children are returned, not every adapter item.
     */
    private fun rows(list: ListView): List<View> = (0 until list.childCount).map { list.getChildAt(it) }

    private fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

    private fun names(main: MainActivity): List<String> {
        // With no adapter yet, names is empty, so polling callers keep waiting.
        val adapter = main.findViewById<ListView>(R.id.my_list_view).adapter ?: return emptyList()
        return (0 until adapter.count).map { (adapter.getItem(it) as Channel).channelName }
    }

    private fun popup(): View = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView

    private fun menuItem(main: MainActivity, id: Int) {
        // BACK opens the menu popup, whose item is then clicked.
        press(main, KeyEvent.KEYCODE_BACK)
        popup().findViewById<View>(id).performClick()
    }

    private fun pickCategory(main: MainActivity, name: String) {
        // Categories arrive asynchronously, so the menu is reopened on each poll until all three
        // category views exist.
        waitUntil(what = "categories") {
            menuItem(main, R.id.textViewCategories)
            popup().findViewById<LinearLayout>(R.id.categoryContainer).childCount == 3
        }
        val container = popup().findViewById<LinearLayout>(R.id.categoryContainer)
        (0 until container.childCount).map { container.getChildAt(it) as TextView }.first { it.text == name }.performClick()
    }

    private fun toggleAlpha(main: MainActivity): String {
        menuItem(main, R.id.textViewOrder)
        val alpha = popup().findViewById<TextView>(R.id.textViewAlpha)
        // The label is read before the click, so it shows the state the click changes.
        val label = alpha.text.toString()
        alpha.performClick()
        settle()
        // After the click settles, BACK closes the popup.
        press(main, KeyEvent.KEYCODE_BACK)
        return label
    }
}
