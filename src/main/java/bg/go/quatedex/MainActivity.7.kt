/*
 * Runs the main TV screen by routing remote-control key presses either to whichever overlay is
 * open or, when none is, to player actions such as channel switching and media keys. The overlays
 * are the catalog, catalog item, EPG, channel list, EPG list, order fragment and player
 * controller. Flags on this activity and in AppGlobals record which overlay is showing, and
 * dispatchKeyEvent reads them on every key-down to pick a handler. Two background requests post a
 * JSON body with the AppGlobals token header to fetch category names and the newest version,
 * storing results in categories and newestVersion. Left/right presses on the channel list step
 * focus along a fixed chain of list, EPG list, catalog button and menu button.
 */
package bg.go.quatedex

import android.view.KeyEvent
import android.widget.AdapterView
import android.widget.Button
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LifecycleObserver
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject

class MainActivity : AppCompatActivity(), AdapterView.OnItemSelectedListener, EpgFragment.MyCallback, OrderFragment.FragmentClosedListener, LifecycleObserver {

    private lateinit var exoPlayerView: LegacyStylePlayerView
    private var isChannelListOpen: Boolean = false // the channel list is opened or not
    lateinit var channelListView: ListView
    lateinit var channelList: ArrayList<Channel>
    /**
     * Tracks the full EPG screen, unlike isEpgListOpen below, which tracks the EPG list opened
     * from the channel list; back closes the EPG before the EPG list.
     */
    private var isEpgOpened: Boolean = false
    private var isEpgListOpen: Boolean = false
    lateinit var epgListView: ListView
    private var isExoPlayerControllerVisible: Boolean = false

    /**
     * Set to true just before changeChannel runs for an up or down key, to mark the switch as
     * coming from the remote.
     */
    private var isUpOrDownFromRemote: Boolean = false
    /**
     * When true, the next right press that opens the EPG list from the channel list also moves
     * focus to the catalog button and clears this flag.
     */
    private var shouldContinueFocus: Boolean = false
    /**
     * While true, up and down keys are consumed without calling changeChannel.
     */
    var isRequestInProgress = false
    private lateinit var menuButton: Button
    private lateinit var catalogButton: Button

    /**
     * Grows by the names from each successful get_cats response; entries already present are kept.
     */
    private var categories: List<String> = emptyList()

    var isLive = false // live or not
    /**
     * One client shared by the category and version requests.
     */
    private val client = OkHttpClient()

    /**
     * Reset to the current date string each time the EPG list is opened from the channel list.
     */
    lateinit var epgListDate: String

    /**
     * enqueue returns at once and the callbacks run on an OkHttp background thread, so every toast
     * is posted through runOnUiThread.
     */
    private fun getCategories() {
        client.newCall(
            Request.Builder()
                .url("https://tv-service.example/api/?action=get_cats")
                .post(ApiClient.toJsonBody(getJSON()))
                .addHeader("h", AppGlobals.token)
                .build()
        ).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    toastWith("Грешка в услугата (№7)! Листа с категориите не е намерен.")
                }
            }

            override fun onResponse(call: Call, response: Response) {
                val dataArray = try {
                    // A null body makes the !! throw, and invalid JSON or a missing "data" array
                    // also throws; each case lands in the catch below.
                    JSONObject(response.body?.string()!!).getJSONArray("data")
                } catch (e: Exception) {
                    runOnUiThread {
                        toastWith("Грешка в услугата (№8)! Листа с категориите не е намерен.")
                    }
                    // Leaves onResponse with categories unchanged.
                    return
                }
                // With categories ["X"] and data [{"name":"A"},{"name":"B"}], the result is
                // ["X","A","B"].
                categories = categories + (0 until dataArray.length()).map { i ->
                    dataArray.getJSONObject(i).getString("name")
                }
            }
        })
    }

    /**
     * Stays null until a response carrying "ver" arrives.
     */
    private var newestVersion: String? = null

    private fun getVersion() {
        client.newCall(
            Request.Builder()
                .url("https://tv-service.example/api/?action=get_ver")
                .post(ApiClient.toJsonBody(getJSON()))
                .addHeader("h", AppGlobals.token)
                .build()
        ).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    toastWith("Грешка в услугата (№9)! Версията не е получена.")
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // Unparseable JSON shows toast 10 and returns, while a parsed object without "ver"
                // is ignored silently below, leaving any earlier value in place.
                val ver = try {
                    JSONObject(response.body?.string()!!)
                } catch (e: Exception) {
                    runOnUiThread {
                        toastWith("Грешка в услугата (№10)! Версията не е получена.")
                    }
                    return
                }
                try {
                    newestVersion = ver.getString("ver")
                } catch (e: Exception) {
                }
            }
        })
    }

    /**
     * Only ACTION_DOWN events are routed; handlers return true to consume the press, and key-up
     * and other actions fall through to the default dispatch at the end.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN) {
            // Any open overlay switches to interface handling, but number and previous-channel
            // keys go to the same handlers in both branches.
            if (AppGlobals.isCatalogItemFragmentOpened || AppGlobals.isCatalogFragmentOpened || isEpgOpened || isChannelListOpen || AppGlobals.isOrderFragmentOpened || isExoPlayerControllerVisible()) {
                return when (event.keyCode) {
                    KeyEvent.KEYCODE_BACK -> executeBackKeyOnInterface(event)
                    KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_5, KeyEvent.KEYCODE_6, KeyEvent.KEYCODE_7, KeyEvent.KEYCODE_8, KeyEvent.KEYCODE_9, KeyEvent.KEYCODE_0 -> executeNumberKey(event)
                    KeyEvent.KEYCODE_DPAD_LEFT -> executeLeftOrRightKeyOnInterface(event, "left")
                    KeyEvent.KEYCODE_DPAD_RIGHT -> executeLeftOrRightKeyOnInterface(event, "right")
                    // KEYCODE_11 acts as a guide key alongside MENU and GUIDE.
                    KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_GUIDE, KeyEvent.KEYCODE_11 -> executeEpgKeyOnInterface()
                    KeyEvent.KEYCODE_LAST_CHANNEL, KeyEvent.KEYCODE_NAVIGATE_PREVIOUS -> executePreviousChannelKey()
                    KeyEvent.KEYCODE_TV_TELETEXT -> executeListKeyOnInterface()
                    else -> super.dispatchKeyEvent(event)
                }
            } else {
                // No overlay is showing, so keys drive the player directly.
                return when (event.keyCode) {
                    KeyEvent.KEYCODE_BACK -> executeBackKeyOnPlayer()
                    KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT -> executeLeftOrRightKeyOnPlayer()
                    KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_CHANNEL_UP -> executeUpKey()
                    KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_CHANNEL_DOWN -> executeDownKey()
                    KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> executeCenterKey()
                    KeyEvent.KEYCODE_MEDIA_NEXT -> executeMediaNextKey()
                    KeyEvent.KEYCODE_MEDIA_PREVIOUS -> executeMediaPreviousKey()
                    KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> executeMediaForwardKey()
                    KeyEvent.KEYCODE_MEDIA_REWIND -> executeMediaRewindKey()
                    KeyEvent.KEYCODE_MEDIA_STOP -> executeMediaStopKey()
                    KeyEvent.KEYCODE_HEADSETHOOK, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_MEDIA_PAUSE, KeyEvent.KEYCODE_MEDIA_PLAY -> executeMediaPlayOrPauseKey()
                    KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_5, KeyEvent.KEYCODE_6, KeyEvent.KEYCODE_7, KeyEvent.KEYCODE_8, KeyEvent.KEYCODE_9, KeyEvent.KEYCODE_0 -> executeNumberKey(event)
                    KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_GUIDE, KeyEvent.KEYCODE_11 -> executeEpgKeyOnPlayer()
                    KeyEvent.KEYCODE_LAST_CHANNEL, KeyEvent.KEYCODE_NAVIGATE_PREVIOUS -> executePreviousChannelKey()
                    KeyEvent.KEYCODE_TV_TELETEXT -> executeListKeyOnPlayer()
                    KeyEvent.KEYCODE_HELP -> executeHelpDialogKey()
                    else -> super.dispatchKeyEvent(event)
                }
            }
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * Closes the channel list only in live mode with the EPG closed, and consumes the key either
     * way.
     */
    private fun executeListKeyOnInterface(): Boolean {
        if (isLive && !isEpgOpened) {
            closeChannelList()
        }
        return true
    }

    /**
     * Closes one layer per press in fixed priority: controller, catalog item, catalog, EPG, EPG
     * list, channel list. With both catalog and item open, the first back closes the item and the
     * second the catalog. If only the order fragment is open, nothing matches and the default
     * dispatch runs.
     */
    private fun executeBackKeyOnInterface(event: KeyEvent): Boolean {
        if (isExoPlayerControllerVisible()) {
            // The controller is hidden by turning it off rather than by hiding it.
            exoPlayerView.setUseController(false)
        } else if (AppGlobals.isCatalogItemFragmentOpened) {
            closeCatalogItemFragment()
        } else if (AppGlobals.isCatalogFragmentOpened) {
            closeCatalogFragment()
        } else if (isEpgOpened) {
            closeEPG()
        } else if (isEpgListOpen) {
            closeEpgList()
        } else if (isChannelListOpen) {
            closeChannelList()
        } else {
            return super.dispatchKeyEvent(event)
        }
        return true
    }

    /**
     * Only closes the EPG; with the EPG closed the key is consumed and nothing happens.
     */
    private fun executeEpgKeyOnInterface(): Boolean {
        if (isEpgOpened) {
            closeEPG()
        }
        return true
    }

    private fun executeUpKey(): Boolean {
        if (!isRequestInProgress) {
            isUpOrDownFromRemote = true
            changeChannel("up")
        }
        return true
    }

    private fun executeDownKey(): Boolean {
        if (!isRequestInProgress) {
            isUpOrDownFromRemote = true
            changeChannel("down")
        }
        return true
    }

    /**
     * Only opens the controller; once it is visible, later left/right presses take the interface
     * branch.
     */
    private fun executeLeftOrRightKeyOnPlayer(): Boolean {
        // open controller
        if (!isExoPlayerControllerVisible()) {
            openController()
        }
        return true
    }

    /**
     * The catalog takes precedence only while no catalog item is open; otherwise the channel list
     * is tried, then the default dispatch.
     */
    private fun executeLeftOrRightKeyOnInterface(event: KeyEvent, direction: String): Boolean {
        if (AppGlobals.isCatalogFragmentOpened && !AppGlobals.isCatalogItemFragmentOpened) {
            return executeLeftOrRightKeyOnCatalog(direction)
        } else if (isChannelListOpen) {
            return executeLeftOrRightKeyOnChannelList(event, direction)
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * Some presses fetch content for the neighbouring tab and pass the focus move to the fetch as
     * a lambda. Tabs line up as movies, series, show, kids: left from tab 2 and right from tab 0
     * both load "series".
     */
    private fun executeLeftOrRightKeyOnCatalog(direction: String): Boolean {
        val catalogFragment = supportFragmentManager.findFragmentByTag("CatalogFragment")
        if (direction == "left") {
            if (catalogFragment is CatalogFragment) {
                // Fetching on left happens only while the alphabet has focus; tab 0 and other tabs
                // just move focus.
                if (AppGlobals.isAlphabetOnFocus) {
                    when (AppGlobals.lastSelectedCatalogTab) {
                        1 -> getCatalogMovies { catalogFragment.onDpadLeftPressed() }
                        2 -> getCatalog("series") { catalogFragment.onDpadLeftPressed() }
                        3 -> getCatalog("show") { catalogFragment.onDpadLeftPressed() }
                        else -> catalogFragment.onDpadLeftPressed()
                    }
                } else {
                    catalogFragment.onDpadLeftPressed()
                }
            }
        } else if (direction == "right") {
            if (catalogFragment is CatalogFragment) {
                // Right fetches only when the alphabet is not focused; tab 3 and above map to null
                // and just move focus.
                val isOnFocusGetItemRequired = when (AppGlobals.lastSelectedCatalogTab) {
                    0 -> "series"
                    1 -> "show"
                    2 -> "kids"
                    else -> null
                }
                if (!AppGlobals.isAlphabetOnFocus && isOnFocusGetItemRequired != null) {
                    getCatalog(isOnFocusGetItemRequired) { catalogFragment.onDpadRightPressed() }
                } else {
                    catalogFragment.onDpadRightPressed()
                }
            }
        }
        // Consumed even when no CatalogFragment is found under the tag.
        return true
    }

    /**
     * Left walks focus menu button, catalog button, EPG list or channel list, then closes the
     * focused list; right walks back. Any state not matched here falls to the default dispatch.
     */
    private fun executeLeftOrRightKeyOnChannelList(event: KeyEvent, direction: String): Boolean {
        if (direction == "left") {
            if (isEpgListOpen) {
                if (menuButton.hasFocus()) {
                    catalogButton.requestFocus()
                    return true
                } else if (catalogButton.hasFocus()) {
                    epgListView.requestFocus()
                    return true
                } else if (epgListView.hasFocus()) {
                    closeEpgList()
                    return true
                } else if (channelListView.hasFocus()) {
                    closeChannelList()
                    return true
                }
            } else {
                if (menuButton.hasFocus()) {
                    catalogButton.requestFocus()
                    return true
                } else if (catalogButton.hasFocus()) {
                    channelListView.requestFocus()
                    return true
                } else if (channelListView.hasFocus()) {
                    closeChannelList()
                    return true
                }
            }
        } else {
            if (isEpgListOpen) {
                if (epgListView.hasFocus()) {
                    // Right on the EPG list closes it and jumps focus to the catalog button.
                    closeEpgList()
                    catalogButton.requestFocus()
                    return true
                } else if (catalogButton.hasFocus()) {
                    menuButton.requestFocus()
                    return true
                }
            } else if (channelListView.hasFocus()) {
                // If the EPG list option is off, right skips it and goes straight to the catalog
                // button.
                if (!getIsEpgListChecked()) {
                    catalogButton.requestFocus()
                } else {
                    // get the focused item
                    val focusedPosition = channelListView.selectedItemPosition
                    // Guards against INVALID_POSITION and a stale index; a selection of 5 with 3
                    // channels does nothing, yet the key is still consumed.
                    if (focusedPosition != ListView.INVALID_POSITION && focusedPosition < channelList.size) {
                        val focusedChannel = channelList[focusedPosition]
                        // The channel's rec is stored globally and the date reset to today before
                        // openEpgListView runs.
                        AppGlobals.selectedChannelRec = focusedChannel.channelRec
                        epgListDate = Utils.getCurrentDateStr()
                        openEpgListView(focusedChannel.channelId)
                        if (shouldContinueFocus) {
                            shouldContinueFocus = false
                            catalogButton.requestFocus()
                        }
                    }
                }
                return true
            } else if (catalogButton.hasFocus()) {
                menuButton.requestFocus()
                return true
            }
        }
        // Unmatched focus cases go to the default dispatch, so the framework moves focus itself.
        return super.dispatchKeyEvent(event)
    }
}
