/*
 * Handles remote-control input for a player screen: each execute*Key method maps one key to an
 * action and returns true so the key counts as consumed. Channel switching runs through shared
 * positions (currentChannelPosition, previousChannelPosition, disconnectChannelPosition) and the
 * isLive flag, which together choose between the default live stream, with several controller
 * buttons disabled, and a show replayed from the guide, with those buttons enabled. The EPG
 * fragment reports a chosen show through onVariableSaved, which moves the positions and starts
 * playback on the main thread. Guide data is refreshed by timers posted on a main-looper Handler,
 * and confirmation dialogs gate leaving replay or the app.
 */
package bg.go.quatedex

import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.LifecycleObserver
import androidx.media3.common.MediaItem
import androidx.media3.common.util.Util
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import java.io.Serializable

class MainActivity : AppCompatActivity(), AdapterView.OnItemSelectedListener, EpgFragment.MyCallback, OrderFragment.FragmentClosedListener,
    LifecycleObserver {

    /**
     * Checked by the media next/previous keys, which do nothing while this is true, so overlapping
     * show requests are not started.
     */
    internal var isRequestInProgress: Boolean = false

    private lateinit var exoPlayer: ExoPlayer
    private var mediaSource: MediaSource? = null
    private lateinit var urlType: URLType
    internal lateinit var timeBar: AdSeekBar

    internal var currentShowProgId = 0L
    internal var isLive = false
    private var isTutorialPlaying = false
    internal var currentChannelPosition = 0
    private var previousChannelPosition = 0
    private var disconnectChannelPosition = 0
    internal lateinit var channelList: ArrayList<Channel>
    private var channelAdapter: ChannelAdapter? = null

    /**
     * Set by the first digit key and cleared in hideNumberPicker; while it is true the center key
     * confirms the typed number instead of opening the channel list.
     */
    private var isNumberPickerVisible: Boolean = false // Flag to determine if TextView is visible
    private var isNumberPickerForced: Boolean = false // Flag to mark, if channel change is made with OK button.
    private var isExoPlayerControllerVisible: Boolean = false
    /**
     * Combined with syncLoadTimeInMS into a "date time" string when the previous-channel key
     * restarts a replayed show.
     */
    private var currentShowCurrentDate: String = "" // This variable is used when "Previous Channel" button is pressed


    private var urlToBeLoaded: String? = null
    private var channelToBeLoaded = 0
    private var syncLoadTimeInMS = 0L
    /**
     * Holds the digits typed so far, at most three before it starts over.
     */
    private val numberPickerBuilder = StringBuilder()
    private var numberPickerTimer: CountDownTimer? = null
    private var isEpgOpened = false

    /**
     * Runs runnableGetEpgUrl on the main thread; getEpgUrlWithTimer keeps a single pending run on
     * it.
     */
    private val handlerForGetEpgUrl = Handler(Looper.getMainLooper())
    private val greyColor = Color.GRAY

    /**
     * In live mode the key either confirms a typed channel number or opens the channel list;
     * outside live mode it only shows the player controller when it is hidden.
     */
    private fun executeCenterKey(): Boolean {
        if (isLive) {
            // If in LiveStream
            if (isNumberPickerVisible) {
                // If TextView is visible, execute the specific action
                isNumberPickerForced = true
                startChannelWithNumbers()
                numberPickerTimer?.cancel()
            } else {
                // else, if the topRightTextView is not visible, open channel list
                openListView()
            }
        } else {
            if (!isExoPlayerControllerVisible()) {
                // Use this method to check if controller is visible or not, to open it if not visible
                openController()
            }
        }
        return true
    }

    private fun executeEpgKeyOnPlayer(): Boolean {
        openEPG()
        return true
    }

    /**
     * Swaps current and previous positions, so pressing the key twice returns to the first
     * channel. saveSyncTime runs first because syncLoadTimeInMS is read afterwards: zero means go
     * back to the live stream, any other value restarts the show at that time.
     */
    private fun executePreviousChannelKey(): Boolean {
        saveSyncTime()
        val temp = currentChannelPosition
        currentChannelPosition = previousChannelPosition
        previousChannelPosition = temp
        if (syncLoadTimeInMS == 0L) {
            isLive = true
            prepareDefaultStream()
            disableMultipleControllerButtons()
        } else {
            startSyncShow(currentShowCurrentDate + " " + Utils.convertMillisecondsToText(syncLoadTimeInMS))
        }
        return true
    }

    private fun executeNumberKey(event: KeyEvent): Boolean {
        closeTopBar()
        isNumberPickerVisible = true
        // Relies on KEYCODE_0 to KEYCODE_9 being consecutive, so KEYCODE_7 gives 7; only digit
        // keys should reach this method.
        val digit = event.keyCode - KeyEvent.KEYCODE_0
        // A fourth digit starts a new number: with "123" typed, pressing 4 leaves "4".
        if (numberPickerBuilder.toString().length == 3) numberPickerBuilder.clear()
        numberPickerBuilder.append(digit)
        // Each digit restarts the timer, so the number is used only once typing pauses.
        startNumberPickerTimer()
        return true
    }

    private fun executeListKeyOnPlayer(): Boolean {
        if (isLive) {
            openListView()
        }
        return true
    }

    /**
     * Backing out of the tutorial returns straight to live. In live mode the key opens the menu;
     * in replay it asks first, and confirming goes back to live and reopens the catalog when
     * AppGlobals.rememberCatalogPosition is set.
     */
    private fun executeBackKeyOnPlayer(): Boolean {
        if (isTutorialPlaying) {
            isTutorialPlaying = false
            isLive = true
            prepareDefaultStream()
            return true
        }
        if (isLive) {
            openMenu()
        } else {
            openAlertDialogBoxWith("Изход?") {
                prepareDefaultStream()
                isLive = true
                disableMultipleControllerButtons()
                if (AppGlobals.rememberCatalogPosition) openCatalog()
            }
        }
        return true
    }

    private fun executeHelpDialogKey(): Boolean {
        openHelpDialog()
        return true
    }

    private fun executeMediaNextKey(): Boolean {
        if (!isRequestInProgress) startNextShow(false)
        return true
    }

    private fun executeMediaPreviousKey(): Boolean {
        if (!isRequestInProgress) startPreviousShow(true)
        return true
    }

    private fun executeMediaForwardKey(): Boolean {
        fastForward()
        return true
    }

    private fun executeMediaRewindKey(): Boolean {
        rewind()
        return true
    }

    private fun executeMediaStopKey(): Boolean {
        isLive  = true
        prepareDefaultStream()
        disableMultipleControllerButtons()
        return true
    }

    private fun executeMediaPlayOrPauseKey(): Boolean {
        if (exoPlayer.isPlaying) exoPlayer.pause() else exoPlayer.play()
        return true
    }
    private fun createMediaSource(link: Serializable) {
        urlType = URLType.HLS
        // link must be a String, otherwise the cast throws ClassCastException.
        urlType.url = link as String
        // Rewinds the player and the time bar before the new source is built, so the next item
        // starts from zero.
        exoPlayer.seekTo( 0L)
        timeBar.setProgress(0)
        when (urlType) {
            // Progressive branch: HTTP loading wrapped in DefaultDataSource, with a user agent
            // built from the application name.
            URLType.MP4 -> {
                val dataSourceFactory = DefaultDataSource.Factory(
                    this,
                    DefaultHttpDataSource.Factory()
                        .setUserAgent(Util.getUserAgent(this, applicationInfo.name))
                )
                val mediaSourceFactory = ProgressiveMediaSource.Factory(dataSourceFactory)
                mediaSource =
                    mediaSourceFactory.createMediaSource(MediaItem.fromUri(Uri.parse(urlType.url)))
            }

            URLType.HLS -> {
                val dataSourceFactory = DefaultHttpDataSource.Factory()
                val mediaSourceFactory =
                    HlsMediaSource.Factory(dataSourceFactory).setAllowChunklessPreparation(true)
                mediaSource =
                    mediaSourceFactory.createMediaSource(MediaItem.fromUri(Uri.parse(urlType.url)))
            }
        }
    }
    fun getEpgUrlWithTimer() {
        // Refreshes at 90% of the TTL in seconds, but never sooner than one minute: ttl 3600 gives
        // 3240000 ms, while ttl 30 gives 27000, which is raised to 60000.
        val delayMs = (AppGlobals.ttl * 0.9 * 1000).toLong().coerceAtLeast(60000L)
        // Removing the pending runnable first means repeated calls push the refresh back instead
        // of queuing several.
        handlerForGetEpgUrl.removeCallbacks(runnableGetEpgUrl)
        handlerForGetEpgUrl.postDelayed(runnableGetEpgUrl, delayMs)
    }
    val runnableGetEpgUrl = Runnable {
        getEpgLinks()
    }
    private fun closeEPG() {
        // Updates the guide load only when a load time is recorded and the lite option is off;
        // otherwise the time is reset to the -1 marker.
        if (AppGlobals.epgLoadTime != -1 && !getIsLiteChecked()) {
            updateEpgLoad()
        } else {
            AppGlobals.epgLoadTime = -1
        }
        isEpgOpened = false
        val transaction: FragmentTransaction = supportFragmentManager.beginTransaction()
        val fragment1: EpgFragment? = supportFragmentManager.findFragmentByTag("First") as? EpgFragment
        if (fragment1 != null) {
            transaction.hide(fragment1)
        }
        transaction.commit()
        stopSmallVideo()
        channelToBeLoaded = currentChannelPosition
        // disconnectChannelPosition holds -1 while online. When offline, the first close records
        // the current position and later closes keep restoring it while the timer runs.
        if (isNetworkConnected(this)) {
            disconnectChannelPosition = -1
            stopTimer()
        } else {
            toastWith("Няма интернет връзка.")
            if (disconnectChannelPosition == -1) disconnectChannelPosition = currentChannelPosition
            currentChannelPosition = disconnectChannelPosition
            startTimer()
        }
    }
    override fun onSaveInstanceState(outState: Bundle) {
        // Stored under these keys so the channel index and URL about to load can be read back
        // after the activity is recreated.
        outState.putInt("channelToBeLoaded", channelToBeLoaded)
        outState.putString("channelToBeLoadedURL", urlToBeLoaded)
        super.onSaveInstanceState(outState)
    }
    override fun onVariableSaved(variable: String, currentChanId: Int, currentProgId: Long, liveShow: Boolean) {
        if (isNetworkConnected(this)) {
            currentShowProgId = currentProgId
            // The old position is saved before being overwritten so the previous-channel key can
            // return to it. indexOfFirst gives -1 when no channel matches currentChanId.
            previousChannelPosition = currentChannelPosition
            currentChannelPosition = channelList.indexOfFirst { it.channelId == currentChanId }
            val mainHandler = Handler(Looper.getMainLooper())
            // Flag changes, button states and playback are posted to the main thread because the
            // callback may arrive from elsewhere and these touch the player and views.
            mainHandler.post {
                urlToBeLoaded = variable
                isLive = liveShow
                if (isLive) disableMultipleControllerButtons() else enableMultipleControllerButtons()
                startChannel(variable)
            }
        } else {
            toastWith("Няма интернет връзка.")
        }
    }
    // Schedules the next EPG refresh at the earliest end of a currently running show
    internal fun schEpgNextLoad() {
        // Adapter refresh goes through runOnUiThread because this method also schedules timers and
        // may be called off the UI thread.
        runOnUiThread {
            channelAdapter?.updateData()
        }
        val epgDate = Utils.currentDateStr
        val now = Utils.nowSecs
        var minEndAll = 0
        AppGlobals.epgData[epgDate]?.let { daily ->
            for ((_, list) in daily) {
                for (epg in list) {
                    val startS = epg.start_s
                    val endS = epg.end_s
                    // Only shows running right now count; the earliest end among them sets the
                    // next refresh. With now 36000 and running shows ending at 37800 and 39600,
                    // the timer gets 37800 - 36000 + 1 = 1801 seconds.
                    if (startS < now && now < endS) {
                        if (minEndAll == 0 || endS < minEndAll) minEndAll = endS
                    }
                }
            }
            // With no running show the delay is 86400 - now + 1, so now 80000 gives 6401. If there
            // is no data for today's date, nothing is scheduled.
            if (minEndAll > 0) startEpgTimer(minEndAll - now + 1) else startEpgTimer( 24 * 60 * 60 -  now + 1)
        }
    }
    private fun closeCatalogItemFragment() {
        AppGlobals.catalogItemFragmentOpened = false
        supportFragmentManager.popBackStack()
    }
    private fun updateNumberPicker(text: String, visibility: Int) {
        val textView = findViewById<TextView>(R.id.topRightTextView)
        textView.text = text
        textView.visibility = visibility
    }
    private fun hideNumberPicker() {
        // Cancels any pending timer and resets both flags and the digits, so the next digit key
        // starts a new number.
        numberPickerTimer?.cancel()
        val channelNumber = numberPickerBuilder.toString()
        updateNumberPicker(channelNumber, View.INVISIBLE)
        isNumberPickerVisible = false
        isNumberPickerForced = false
        numberPickerBuilder.clear()
    }
    fun showProgressBar(show: Boolean) {
        val pb = findViewById<ProgressBar>(R.id.progressBarGl)
        pb.visibility = if (show) View.VISIBLE else View.INVISIBLE
    }
    private fun openAlertDialogBoxWith(message: String, doSomething: () -> Unit) {
        // Inflate the custom dialog layout
        val customLayout = LayoutInflater.from(this).inflate(R.layout.custom_alert_dialog, null)
        // Find views in the custom layout
        customLayout.findViewById<TextView>(R.id.alertDialogTitle).text = message
        // Build and show the AlertDialog
        val builder = AlertDialog.Builder(this).setView(customLayout)
        val alertDialog = builder.create()
        // Exit saves the playback position before closing the app, so the position is stored
        // before the app closes.
        customLayout.findViewById<Button>(R.id.exitAppButton).setOnClickListener {
            rememberPlayerPosition()
            closeApp()
            alertDialog.dismiss()
        }
        customLayout.findViewById<Button>(R.id.positiveButton).setOnClickListener {
            doSomething()
            alertDialog.dismiss()
        }
        customLayout.findViewById<Button>(R.id.negativeButton).setOnClickListener {
            alertDialog.dismiss()
        }
        // The cancel button starts with focus, so pressing OK right away leaves things unchanged.
        customLayout.findViewById<Button>(R.id.negativeButton).requestFocus()
        alertDialog.setOnKeyListener { _, keyCode, _ ->
            return@setOnKeyListener when (keyCode) {
                // Up/down and channel keys close the dialog and are consumed; other keys go on to
                // the dialog's buttons.
                KeyEvent.KEYCODE_DPAD_UP,
                KeyEvent.KEYCODE_DPAD_DOWN,
                KeyEvent.KEYCODE_CHANNEL_UP,
                KeyEvent.KEYCODE_CHANNEL_DOWN -> {
                    alertDialog.dismiss()
                    true
                }
                else -> false
            }
        }
        alertDialog.show()
    }
    /**
     * Builds the same confirm dialog from the PIN layout, without an exit button; only the
     * positive button runs doSomething.
     */
    private fun openPinDialogBoxWith(message: String, doSomething: () -> Unit) {
        // Inflate the custom dialog layout
        val customLayout = LayoutInflater.from(this).inflate(R.layout.custom_pin_alert_dialog, null)
        // Find views in the custom layout
        customLayout.findViewById<TextView>(R.id.alertDialogTitle).text = message
        // Build and show the AlertDialog
        val builder = AlertDialog.Builder(this).setView(customLayout)
        val alertDialog = builder.create()
        customLayout.findViewById<Button>(R.id.positiveButton).setOnClickListener {
            doSomething()
            alertDialog.dismiss()
        }
        customLayout.findViewById<Button>(R.id.negativeButton).setOnClickListener {
            alertDialog.dismiss()
        }
        customLayout.findViewById<Button>(R.id.negativeButton).requestFocus()
        alertDialog.setOnKeyListener { _, keyCode, _ ->
            return@setOnKeyListener when (keyCode) {
                KeyEvent.KEYCODE_DPAD_UP,
                KeyEvent.KEYCODE_DPAD_DOWN,
                KeyEvent.KEYCODE_CHANNEL_UP,
                KeyEvent.KEYCODE_CHANNEL_DOWN -> {
                    alertDialog.dismiss()
                    true
                }
                else -> false
            }
        }
        alertDialog.show()
    }
    private fun disableButton(controllerButton: ImageButton) {
        controllerButton.isFocusable = false
        controllerButton.isClickable = false
        // SRC_IN tints the icon solid grey. Since the button also loses focus and clicks, it looks
        // and acts disabled, and the playback speed is reset too.
        controllerButton.drawable.colorFilter = PorterDuffColorFilter(greyColor, PorterDuff.Mode.SRC_IN)
        resetSpeed()
    }
}
