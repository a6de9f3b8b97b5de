/*
 * Runs a TV player screen: it plays channel streams or a tutorial video in ExoPlayer and shows a
 * top bar with the channel logo, number, current show and a clock. Opening the player controller
 * draws and shows the top bar. A main-thread handler then re-checks the bar every two seconds and
 * either refreshes it or hides it. Shared flags such as isLive, isTutorialPlaying and
 * isNumberPickerVisible decide which data the bar shows. The catalog fragment and the reminder
 * store are reached through AppGlobals and getReminderStore.
 */
package bg.go.quatedex

import android.graphics.Color
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.widget.AdapterView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LifecycleObserver
import androidx.media3.common.MediaItem
import androidx.media3.common.util.Util
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy

class MainActivity : AppCompatActivity(), AdapterView.OnItemSelectedListener, EpgFragment.MyCallback,
    OrderFragment.FragmentClosedListener, LifecycleObserver {
    internal lateinit var channelList: ArrayList<Channel>
    private var channelAdapter: ChannelAdapter? = null
    /**
     * Bound to the main looper, so the delayed hide/refresh checks run on the UI thread and may
     * touch views.
     */
    private var handlerToCloseTopBar: Handler = Handler(Looper.getMainLooper())
    private lateinit var exoPlayer: ExoPlayer
    private lateinit var exoPlayerView: LegacyStylePlayerView
    private lateinit var topBarLayout: RelativeLayout
    internal lateinit var timeBar: AdSeekBar
    private lateinit var upButton: ImageButton
    private lateinit var downButton: ImageButton
    private val CONTROLLER_TIMEOUT: Int
    private val timeBarMaxValue: Double
    private lateinit var channelCurrentTimeView: TextView
    private var tempDate: String = ""
    private var channelCurrentEndTime: String = ""
    private var currentShowCurrentDate: String = ""
    private lateinit var channelForTopBar: Channel
    private var isExoPlayerControllerVisible = false
    private var direction: String? = ""
    private var isUpOrDownFromController = false
    lateinit var previewPopup: PopupWindow
    internal var currentChannelPosition = 0
    internal var isLive = false
    internal var isRequestInProgress = false
    private var isTutorialPlaying = false
    private var isNumberPickerVisible = false
    private var showStartTimeInMS = 0L
    private var showEndTimeInMS = 0L
    /**
     * Counts consecutive stale checks in shouldRedrawTopBar and caps automatic redraws at one per
     * stale period.
     */
    private var topBarErrorCount = 0

    // Falls back to the first channel's logo when no channel has the given id
    private fun findChannelLogoBy(channelId: Int): String {
        // A linear search that returns the first match; the fallback below needs fullChannelList
        // to be non-empty.
        for ((index, _) in AppGlobals.fullChannelList.withIndex()) {
            if (AppGlobals.fullChannelList[index].channelId == channelId) {
                return AppGlobals.fullChannelList[index].channelLogo
            }
        }
        return AppGlobals.fullChannelList[0].channelLogo
    }

    private fun showCatalogFragment() {
        // The flag is set before the transaction, and closeCatalogFragment clears it when it pops
        // the back stack entry added here.
        AppGlobals.catalogFragmentOpened = true
        val catalogFragment = CatalogFragment()
        supportFragmentManager.beginTransaction()
            .add(android.R.id.content, catalogFragment, "CatalogFragment")
            .addToBackStack("CatalogFragment")
            .commit()
    }

    private fun closeCatalogFragment() {
        AppGlobals.catalogFragmentOpened = false
        supportFragmentManager.popBackStack()
    }

    private fun isExoPlayerControllerVisible(): Boolean {
        return if (::exoPlayerView.isInitialized && exoPlayerView.isControllerVisible()) {
            true
        } else false
    }

    private fun openController() {
        // Returns early with a toast if the time bar or the player has not been created yet,
        // because both are used below.
        if (!::timeBar.isInitialized || !::exoPlayer.isInitialized) {
            runOnUiThread {
                toastWith("Приложението не е готово!")
            }
            return
        }

        val channelDuration: Long = getTotalDurationInMS()
        // Progress is the playback position's share of the show length, scaled to timeBarMaxValue;
        // e.g. 30000 ms of 120000 ms with a maximum of 1000 gives 250.
        timeBar.setProgress((exoPlayer.currentPosition.toDouble() / channelDuration * timeBarMaxValue).toInt())

        if (!isNumberPickerVisible) {
            showTopBar()
        }
        exoPlayerView.setUseController(true)
        exoPlayerView.showController()
        exoPlayerView.setControllerShowTimeoutMs(CONTROLLER_TIMEOUT)

        // The flag is consumed once; "up" focuses the up button, and any other direction,
        // including null or empty, focuses the down button.
        if (isUpOrDownFromController) {
            isUpOrDownFromController = false
            if ("up" == direction) upButton.requestFocus() else downButton.requestFocus()
        }
    }

    private fun drawTopBar() {
        val channelLogo = findViewById<ImageView>(R.id.top_logo)
        val channelName = findViewById<TextView>(R.id.top_channel_name)
        val channelPosition = findViewById<TextView>(R.id.top_channel_position)
        val channelShowTitle = findViewById<TextView>(R.id.top_channel_description)
        val channelStartTime = findViewById<TextView>(R.id.top_start_time)
        val channelEndTime = findViewById<TextView>(R.id.top_end_time)
        val channelReplay = findViewById<ImageView>(R.id.top_replay)
        val dash = findViewById<TextView>(R.id.top_dash)

        // The tutorial branch fills fixed values and a 0–176000 ms show span, then returns before
        // channelList is read.
        if (isTutorialPlaying) {
            channelName.text = "Видео инструкции"
            channelReplay.visibility = ImageView.GONE
            channelPosition.text = ""
            channelShowTitle.text = ""
            channelStartTime.text = ""
            channelEndTime.text = ""
            dash.setTextColor(Color.parseColor("#333333"))

            Glide.with(this)
                .load(R.drawable.quatedex_go_logo)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(channelLogo)

            showStartTimeInMS = 0L
            showEndTimeInMS = 176000L
            return
        }

        channelForTopBar = channelList[currentChannelPosition]

        // Show the replay icon if the current channel supports replay
        val channelHasArchive: Int = channelList[currentChannelPosition].channelRec
        if (channelHasArchive == 1) {
            channelReplay.visibility = ImageView.VISIBLE
        } else {
            channelReplay.visibility = ImageView.GONE
        }

        channelName.text = channelForTopBar.channelName
        // Zero-pads one-digit numbers: position 8 shows "09", position 9 shows "10".
        if (currentChannelPosition + 1 < 10) {
            channelPosition.text = "0" + (currentChannelPosition + 1)
        } else {
            channelPosition.text = (currentChannelPosition + 1).toString()
        }

        if (isLive) {
            // These fields can hold the literal text "null", which is shown as empty.
            if (channelForTopBar.channelShowTitle == "null") {
                channelShowTitle.text = ""
            } else {
                channelShowTitle.text = channelForTopBar.channelShowTitle
            }

            if (channelForTopBar.channelStartTime == "null") {
                channelStartTime.text = ""
                dash.setTextColor(Color.parseColor("#333333"))
            } else {
                channelStartTime.text = channelForTopBar.channelStartTime
                dash.setTextColor(Color.parseColor("#ffffff"))
            }

            // The end-time check runs last, so the dash colour follows only the end time: white
            // when it is present, dark grey when it is missing.
            if (channelForTopBar.channelEndTime == "null") {
                channelEndTime.text = ""
                dash.setTextColor(Color.parseColor("#333333"))
            } else {
                channelEndTime.text = channelForTopBar.channelEndTime
                dash.setTextColor(Color.parseColor("#ffffff"))
            }
        } else {
            if (!isLive) {
                // Only the first programme entry is used; if progData is empty, the views keep the
                // texts of the previous draw.
                if (AppGlobals.progData != null && !AppGlobals.progData.isNullOrEmpty()) {
                    val data: ProgramData? = AppGlobals.progData?.get(0)
                    channelShowTitle.text = data?.title
                    channelStartTime.text = data?.start
                    channelEndTime.text = data?.end
                    tempDate = data?.tv_date?.let { Utils.formatDate(it) }.toString()
                    currentShowCurrentDate = data?.tv_date.toString()
                }
            }
        }
        // progData is cleared after every draw, so each set of programme data is shown once.
        AppGlobals.progData = null

        // The millisecond span is recomputed only when both times are present; otherwise the
        // previous values stay.
        if ("" != channelStartTime.text && "" != channelEndTime.text) {
            val startTimeStr = channelStartTime.text.toString()
            val endTimeStr = channelEndTime.text.toString()

            showStartTimeInMS = Utils.timeStringToMilliseconds(startTimeStr)
            showEndTimeInMS = Utils.timeStringToMilliseconds(endTimeStr)
        }

        // Glide.with fails on a destroyed activity, so loading the logo is skipped while the
        // screen is closing.
        if (!isFinishing && !isDestroyed) {
            Glide.with(this)
                .load(channelForTopBar.channelLogo)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(channelLogo)

            // shouldRedrawTopBar compares this stored end time with the clock to detect that the
            // show has ended.
            channelCurrentEndTime = channelEndTime.text.toString()
        }
    }

    private fun showTopBar() {
        // Redrawing calls shouldRedrawTopBar again, and on that pass topBarErrorCount reaches 2,
        // so the recursion stops after one redraw.
        if (shouldRedrawTopBar()) {
            channelAdapter?.updateData()
            drawTopBar()
            showTopBar()
        } else {
            updateTopBarClock()
            topBarLayout.visibility = RelativeLayout.VISIBLE
            setTopBarTimer()
        }
    }

    private fun updateTopBarClock() {
        channelCurrentTimeView.text =
            if (isLive) Utils.europeSofiaDateTime else "${tempDate} (${Utils.europeSofiaTime})"
    }

    private fun setTopBarTimer() {
        // Clearing pending callbacks first keeps at most one hide/refresh check queued.
        handlerToCloseTopBar.removeCallbacksAndMessages(null)
        handlerToCloseTopBar.postDelayed({
            // While the controller stays up, this re-enters showTopBar and schedules the next
            // check, so the clock refreshes every two seconds.
            if (isExoPlayerControllerVisible() && !isNumberPickerVisible) showTopBar() else closeTopBar()
        }, 2000)
    }

    private fun shouldRedrawTopBar(): Boolean {
        // The bar never redraws on its own outside live playback.
        if (!isLive) return false
        // A plain string comparison, so it orders times correctly only when both strings share the
        // same zero-padded format. For example, "21:30" against "21:45" counts as stale, and an
        // empty end time is always less than the clock.
        if (channelCurrentEndTime.compareTo(Utils.europeSofiaTime) < 0) {
            topBarErrorCount++
            return topBarErrorCount < 2
        } else {
            topBarErrorCount = 0
        }
        return false
    }

    private fun closeTopBar() {
        if (::topBarLayout.isInitialized)
            topBarLayout.visibility = RelativeLayout.GONE
    }

    private fun openVideoTutorial() {
        val tutorialUrl = "https://media.example/tutorial/app_tutorial.mp4"
        // The flags are set before anything is drawn, so drawTopBar takes its tutorial branch and
        // shouldRedrawTopBar returns false.
        isTutorialPlaying = true
        isLive = false
        isRequestInProgress = false

        closeChannelList()
        closeEpgList()
        closeTopBar()

        if (::previewPopup.isInitialized) previewPopup.dismiss()
        // The old player is released and a new one created before the tutorial source is attached
        // to it.
        releasePlayer()
        initPlayer()

        val dataSourceFactory = DefaultDataSource.Factory(
            this,
            DefaultHttpDataSource.Factory()
                .setUserAgent(Util.getUserAgent(this, applicationInfo.name))
        )

        val videoSource: MediaSource = ProgressiveMediaSource.Factory(dataSourceFactory)
            .createMediaSource(MediaItem.fromUri(Uri.parse(tutorialUrl)))

        // The source is set, then prepare is called, then playback is requested, so the video
        // starts as soon as it has buffered.
        exoPlayer.setMediaSource(videoSource)
        exoPlayer.prepare()
        exoPlayer.setPlayWhenReady(true)

        enableMultipleControllerButtons()
        openController()
        // The top bar is drawn on the UI thread because it touches views and starts the Glide
        // load.
        runOnUiThread {
            drawTopBar()
            showTopBar()
        }
    }

    private fun scheduleReminder(epg: EPG, channel: Channel) {
        // The reminder is saved before the confirmation toast is shown.
        getReminderStore().save(Reminder.fromEpg(epg, channel))
        toastWith("Ще бъдете уведомени, когато предаването е достъпно")
    }

}
