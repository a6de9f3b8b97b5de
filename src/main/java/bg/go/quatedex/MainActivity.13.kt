/*
 * Loads a channel list from a remote API, shows it in a ListView and plays streams through an
 * ExoPlayer. getChannels posts a JSON body with a token header and parses the returned "data"
 * array into Channel objects, keeping only those that match filterCategory. It then hands control
 * back on the UI thread through a callback and starts fetching channel details on an IO coroutine.
 * openListView, showPicked and onOrderFragmentClose set reloadListView so the next listing
 * refetches. initPlayer must build the player before setMediaToPlayer runs, and releasePlayer
 * clears isPlayerInitialized so a new player can be built.
 */
package bg.go.quatedex

import android.media.session.MediaSession
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.Player
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.MediaSource
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

class MainActivity : AppCompatActivity(), AdapterView.OnItemSelectedListener,
    EpgFragment.MyCallback, OrderFragment.FragmentClosedListener, LifecycleObserver {

    /**
     * Replaced by a new list on every successful getChannels response and holds only channels
     * matching filterCategory, so indexes into it change when the filter changes.
     */
    lateinit var channelList: ArrayList<Channel>

    private lateinit var exoPlayer: ExoPlayer
    private lateinit var exoPlayerView: LegacyStylePlayerView
    private lateinit var mediaSource: MediaSource
    private lateinit var mediaSession: MediaSession

    /**
     * Guards initPlayer so that repeated calls reuse one player until releasePlayer resets it.
     */
    private var isPlayerInitialized = false
    /**
     * When true, getChannels also stores its list as AppGlobals.fullChannelList.
     */
    private var isFirstLaunch = false

    lateinit var channelListView: ListView
    /**
     * Index into channelList that showListView selects; showPicked sets it to -1 when the channel
     * id is not in the list.
     */
    var currentChannelPosition = 0
    /**
     * 0 keeps every category; any other value keeps only channels whose "category" equals it.
     */
    private var filterCategory = 0
    /**
     * Index of the last channel, so it is -1 after an empty response.
     */
    private var lastChannel = 0
    private lateinit var menuButton: Button
    private lateinit var catalogButton: Button
    private var channelAdapter: ChannelAdapter? = null

    private val client = OkHttpClient()

    private lateinit var playerListener: Player.Listener

    /**
     * The view is detached before release so it does not keep a released player; mediaSession is
     * lateinit and must have been assigned before this runs.
     */
    private fun releasePlayer() {
        exoPlayer.stop()
        exoPlayerView.player = null
        exoPlayer.clearAuxEffectInfo()
        exoPlayer.clearMediaItems()
        exoPlayer.clearVideoSurface()
        exoPlayer.clearVideoSurface()
        exoPlayer.release()
        isPlayerInitialized = false
        mediaSession.release()
    }

    /**
     * Reads mediaSource right after createMediaSource(link), and needs initPlayer to have run
     * because exoPlayer is lateinit.
     */
    private fun setMediaToPlayer(link: String) {
        createMediaSource(link)
        exoPlayer.setMediaSource(mediaSource)
        exoPlayer.prepare()
        exoPlayer.playWhenReady = true
        exoPlayer.play()
    }

    /**
     * Each getter reads getPrefs() on every call, so it reflects the stored value at that moment
     * rather than a cached copy.
     */
    fun getIsAutostartChecked(): Boolean {
        return getPrefs().autostart
    }

    fun getIsCompactChecked(): Boolean {
        return getPrefs().compactEpg
    }

    fun getIsLiteChecked(): Boolean {
        return getPrefs().liteEpg
    }

    fun getIsSyncChecked(): Boolean {
        return getPrefs().syncRecordings
    }

    fun getIsPinChecked(): Boolean {
        return getPrefs().usePin
    }

    fun getIsEpgListChecked(): Boolean {
        return getPrefs().epgList
    }

    fun getIsClockChecked(): Boolean {
        return getPrefs().clock
    }

    fun getIsSaveProgressChecked(): Boolean {
        return getPrefs().saveProgress
    }

    /**
     * Does nothing when no fragment is tagged "CatalogFragment" or the tagged one is another type.
     */
    fun restoreFocus() {
        val fragment = supportFragmentManager.findFragmentByTag("CatalogFragment")
        if (fragment is CatalogFragment) {
            fragment.jumpTo(AppGlobals.lastSelectedCatalogPosition)
            fragment.setCatalogFragmentVisibilityTo(true)
        }
    }

    /**
     * Applies the compact setting to the "First" fragment, then removes it; the commit is
     * asynchronous, so the fragment is still attached when this returns.
     */
    private fun reloadEPGFragment() {
        val temp = supportFragmentManager.findFragmentByTag("First")
        val fragment = if (temp is EpgFragment) temp else null
        fragment?.updateLayout(getIsCompactChecked())
        if (fragment != null)
            supportFragmentManager
                .beginTransaction()
                .remove(fragment)
                .commit()
    }

    private var previousChannelPosition = 0
    var currentShowProgId: Long = 0
    private var dontGetShowId = false
    var isRequestInProgress = false

    /**
     * Resets the filter to all categories so the picked channel can be found, and sets
     * reloadListView so the next openListView fetches again.
     */
    fun showPicked(channelId: Int, progId: Long) {
        filterCategory = 0
        reloadListView = true
        reloadEPGFragment()
        getChannels {
            channelAdapter?.updateData()
            isRequestInProgress = true
            currentShowProgId = progId
            // Saved before the overwrite below so the channel shown before the pick stays known.
            previousChannelPosition = currentChannelPosition
            // With channel ids [5, 9, 12] and channelId 9 this gives 1; an id not in the list
            // gives -1.
            currentChannelPosition = channelList.indexOfFirst { it.channelId == channelId }
            dontGetShowId = true
            // Runs in lifecycleScope, so the coroutine is cancelled if the activity is destroyed
            // first.
            lifecycleScope.launch(Dispatchers.Main) {
                showPickedChannel(channelId, progId)
            }
        }
    }

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
    }

    /**
     * Forces a refetch and reopens the list so changes made in the order fragment appear.
     */
    override fun onOrderFragmentClose() {
        reloadListView = true
        reloadEPGFragment()
        openListView()
    }

    /**
     * Decoder fallback lets playback try another decoder if the first fails; both seek steps are
     * 300000 ms, which is five minutes.
     */
    private fun initPlayer() {
        if (!isPlayerInitialized) {
            val renderersFactory: DefaultRenderersFactory = DefaultRenderersFactory(this)
                .setEnableDecoderFallback(true)
                .forceDisableMediaCodecAsynchronousQueueing()
            exoPlayer = ExoPlayer.Builder(this, renderersFactory)
                .setSeekBackIncrementMs(300000)
                .setSeekForwardIncrementMs(300000)
                .build()
            // playerListener is lateinit and must be assigned before the first initPlayer call.
            exoPlayer.addListener(playerListener)
            exoPlayerView.player = exoPlayer
            isPlayerInitialized = true
            // Once the controller hides, useController is switched off, so it stays hidden until
            // useController is set true again.
            exoPlayerView.setControllerVisibilityListener { visibility ->
                if (visibility == View.GONE) {
                    exoPlayerView.useController = false
                }
            }
        }
    }

    /**
     * The request is enqueued, so both callbacks run on an OkHttp thread; UI work is wrapped in
     * runOnUiThread, and callbackfn runs only after a parsed response.
     */
    private fun getChannels(callbackfn: () -> Unit) {
        Utils.showLoading(this)
        Log.w("how_long", "getChannels ${Thread.currentThread().id} ${Thread.currentThread().name} has run")
        val request = Request.Builder()
            .url("https://tv.example/api/?action=get_channels")
            .post(ApiClient.toJsonBody(getJSON()))
            .addHeader("h", AppGlobals.token)
            .build()

        client.newCall(request).enqueue(object : Callback {
            // A network failure logs out without running callbackfn, so callers waiting on the
            // list never continue.
            override fun onFailure(call: Call, e: IOException) {
                Utils.hideLoading()
                runOnUiThread {
                    logout(false)
                    toastWith("Грешка в услугата (№3)! Пробвайте пак по-късно!")
                }
            }

            override fun onResponse(call: Call, response: Response) {
                Utils.hideLoading()
                Log.w("how_long", "getChannelsResponse ${Thread.currentThread().id} ${Thread.currentThread().name} has run")
                val dataArray: JSONArray
                try {
                    // A missing body, text that is not JSON or a missing "data" array all take the
                    // same logout path, with a different error number in the toast.
                    dataArray = JSONObject(response.body?.string()!!).getJSONArray("data")
                } catch (e: Exception) {
                    runOnUiThread {
                        logout(false)
                        toastWith("Грешка в услугата (№4)! Пробвайте пак по-късно!")
                    }
                    return
                }
                // A fresh list, so a list stored in AppGlobals by an earlier call keeps its old
                // contents.
                channelList = ArrayList()
                for (i in 0 until dataArray.length()) {
                    val channelData = dataArray.getJSONObject(i)
                    // Without a textual order number the channel number is used
                    val orderNum = channelData.opt("ord_num").let {
                        // An ord_num of "12" gives 12; a numeric or null ord_num is not a String,
                        // so for lcn 101 the order number is 101.
                        if (it is String) it.toInt() else channelData.getInt("lcn")
                    }
                    if (filterCategory == 0 || channelData.getInt("category") == filterCategory) {
                        channelList.add(
                            Channel(
                                orderNum,
                                channelData.getInt("lcn"),
                                channelData.getInt("id"),
                                channelData.getString("name"),
                                "https://tv.example" + channelData.getString("url"),
                                "https://tv.example" + channelData.getString("img_url"),
                                channelData.getString("start"),
                                channelData.getString("end"),
                                channelData.getString("title"),
                                channelData.getString("cat_name"),
                                channelData.getInt("category"),
                                channelData.getInt("rec"),
                                channelData.getInt("need_pin"),
                                channelData.getInt("thumbnails")
                            )
                        )
                    }
                }
                // Assigned on the network thread before callbackfn is posted, so the callback
                // already sees the new list.
                AppGlobals.channelList = channelList
                if (isFirstLaunch) AppGlobals.fullChannelList = channelList
                runOnUiThread {
                    Log.w("how_long", "runOnUiThread ${Thread.currentThread().id} ${Thread.currentThread().name} has run")
                    callbackfn()
                }
                // Runs right after the callback is posted, so lastChannel and the details fetch
                // may start before callbackfn has run.
                lastChannel = channelList.size - 1
                lifecycleScope.launch(Dispatchers.IO) {
                    fetchChannelDetails(this@MainActivity)
                }
            }
        })
    }

    /**
     * Set to true to make the next openListView fetch channels and rebuild the adapter.
     */
    private var reloadListView = false

    /**
     * If no adapter exists yet, it sets the flag and calls itself once, which takes the fetch
     * branch. Without channelListView the fetch still runs, but nothing is shown.
     */
    private fun openListView() {
        if (reloadListView) {
            reloadListView = false
            getChannels {
                if (::channelListView.isInitialized) {
                    channelAdapter = ChannelAdapter(this, channelList)
                    channelListView.adapter = channelAdapter
                    showListView()
                }
            }
        } else {
            if (channelAdapter != null) {
                if (::channelListView.isInitialized)
                    showListView()
            } else {
                reloadListView = true
                openListView()
            }
        }
    }

    /**
     * Tracks whether showListView or closeChannelList ran last.
     */
    private var isChannelListOpen = false

    private fun showListView() {
        menuButton.visibility = View.VISIBLE
        catalogButton.visibility = View.VISIBLE
        channelListView.visibility = View.VISIBLE
        isChannelListOpen = true
        channelListView.requestFocus()
        // Scrolls to the current channel, so showPicked's new position is shown when the list
        // reopens.
        channelListView.setSelection(currentChannelPosition)
    }

    /**
     * Each view is checked with isInitialized so this can run before the views are bound. The list
     * becomes GONE and gives up its layout space, while the buttons become INVISIBLE and keep
     * theirs.
     */
    private fun closeChannelList() {
        if (::menuButton.isInitialized) menuButton.visibility = View.INVISIBLE
        if (::catalogButton.isInitialized) catalogButton.visibility = View.INVISIBLE
        if (::channelListView.isInitialized) channelListView.visibility = View.GONE
        isChannelListOpen = false
    }
}
