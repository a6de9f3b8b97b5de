/*
 * Drives the main TV player screen: it holds the channel list, the player views and controller
 * buttons, and an ExoPlayer whose listener reacts to state changes and errors. Several one-shot
 * flags (isRememberedShow, reachGoalTime, reachGoalTime0) and pending times (syncLoadTimeInMS) are
 * set before playback is prepared, and the listener uses them on the next READY state to pick a
 * seek target and controller visibility. Each handler clears its own flag first, so the seek it
 * starts, which leads to another READY, falls through to the default handling. Playback errors and
 * stream ends lead to re-preparing the default stream, moving to the next show or starting a retry
 * timer.
 */
package bg.go.quatedex

import android.graphics.Color
import android.media.session.MediaSession
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ListView
import android.widget.PopupWindow
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.hls.playlist.HlsPlaylistTracker
import androidx.media3.exoplayer.source.BehindLiveWindowException
import androidx.media3.exoplayer.source.MediaSource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import java.util.Timer
import java.util.TimerTask
import kotlin.time.DurationUnit
import kotlin.time.toDuration

class MainActivity : AppCompatActivity(), AdapterView.OnItemSelectedListener,
    EpgFragment.MyCallback, OrderFragment.FragmentClosedListener, LifecycleObserver {

    /**
     * currentChannelPosition indexes into this list, for example when the sync path reads
     * channelRec.
     */
    lateinit var channelList: ArrayList<Channel>
    private lateinit var catalogList: ArrayList<Catalog>
    private lateinit var catalogMoviesList: ArrayList<CatalogMovies>
    private var mediaSession: MediaSession? = null

    private var channelAdapter: ChannelAdapter? = null
    private var epgAdapter: EpgAdapter? = null
    var channelListView: ListView? = null
    var epgListView: ListView? = null
    private lateinit var exoPlayerView: LegacyStylePlayerView
    private var controller: View? = null
    private var relativeLayoutRoot: RelativeLayout? = null
    private var topBarLayout: RelativeLayout? = null
    private var menuButton: Button? = null
    lateinit var timeBar: AdSeekBar

    private lateinit var playButton: ImageButton
    private var pauseButton: ImageButton? = null
    private var previousButton: ImageButton? = null
    private var nextButton: ImageButton? = null
    private var repeatButton: ImageButton? = null
    private lateinit var rewindButton: ImageButton
    private var fastForwardButton: ImageButton? = null
    private var upButton: ImageButton? = null
    private var downButton: ImageButton? = null
    private var speedButton: ImageButton? = null
    private var catalogButton: Button? = null
    private var epgButton: ImageButton? = null
    private var goUpInEpgList: Button? = null
    private var goDownInEpgList: Button? = null

    private var clockView: TextView? = null
    private var positionTextView: TextView? = null
    private var durationTextView: TextView? = null
    private var channelCurrentTimeView: TextView? = null
    private var adBreaksJob: Job? = null
    private var timerTask: TimerTask? = null
    private var untilMidnight: CountDownTimer? = null
    private var numberPickerTimer: CountDownTimer? = null
    private var clockRunnable: Runnable? = null
    private var reminderRunnable: Runnable? = null
    private var currentToast: Toast? = null
    private lateinit var exoPlayer: ExoPlayer
    private var timer: Timer? = null
    private var epgTimer: Timer? = null
    private var mediaSource: MediaSource? = null
    private var currentShowUrl: String? = null
    private var urlType: URLType? = null
    lateinit var previewView: View
    lateinit var previewPopup: PopupWindow
    lateinit var previewImage: ImageView
    private var isNumberPickerForced = false
    private var isNumberPickerVisible = false

    private val prefs by lazy { AppPrefs(this) }
    private val reminderStore by lazy { ReminderStore(this) }
    private var currentShowCurrentDate = ""

    /**
     * Controller hide timeout in milliseconds.
     */
    private val CONTROLLER_TIMEOUT = 5000
    /**
     * Offset from the end of the stream that handleGoalTime seeks to, and also subtracted in its
     * time bar formula.
     */
    private var CONTROLLER_MOVE_AMOUNT: Long = 300000 // 5 minutes
    private var SLIDER_MOVE_AMOUNT: Long = 30000 // 30 seconds
    /**
     * Time bar progress runs from 0 to this value, so positions are scaled as position / duration
     * * 200.
     */
    private val timeBarMaxValue = 200.0
    private var direction = "up"
    private var categories = listOf("Всички")
    private var isTutorialPlaying = false
    private var shouldShowToast = false
    private var isExoPlayerControllerVisible = false
    var isRequestInProgress = false
    var isLive = true
    var isShowUnlocked = true
    private var isFirstLaunch = true
    private var reloadListView = false
    private var isEpgOpened = false
    private var isEpgListOpen = false
    private var isChannelListOpen = false

    private var shouldContinueFocus = false
    private var dontGetShowId = false
    private var goUpOrDownFromRemote = false
    private var isUpOrDownFromRemote = false
    private var isUpOrDownFromController = false
    private var activatePause = false
    private var isAlpha = true
    private var focusOnRewindButton = false
    private var reachGoalTime = false
    private var reachGoalTime0 = false
    var isEpgInitialLoadComplete = false
    private var isPlayerInitialized = false
    /**
     * Set before preparing a show so that the first READY seeks to the position saved under
     * "rememberProgress".
     */
    private var isRememberedShow = false

    private var channelToBeLoaded = 0
    var currentChannelPosition = 0
    private var previousChannelPosition = 0
    private var lastChannel = 0
    private var filterCategory = 0
    var isPinNeeded = 0
    var currentShowProgId: Long = 0
    /**
     * Absolute start of the current show; subtracted from saved or sync times to get an offset
     * into the stream.
     */
    private var showStartTimeInMS: Long = 0
    private var showEndTimeInMS: Long = 0
    /**
     * Zero means no pending sync seek; handleSyncState resets it to zero after using it.
     */
    private var syncLoadTimeInMS: Long = 0
    private var channelForTopBar: Channel? = null
    private var isChecking: Boolean = true
    private var disconnectChannelPosition = -1
    private var urlToBeLoaded: String = ""

    private val numberPickerBuilder = StringBuilder()
    /**
     * Passed to PlaybackSpeed.isFasterThanNormal to decide whether playback is currently sped up.
     */
    private var speedGear = 3
    private var topBarErrorCount = 0
    /**
     * All of these handlers are bound to the main looper, so their posted runnables run on the UI
     * thread and may touch views.
     */
    private var handlerToCloseTopBar = Handler(Looper.getMainLooper())
    private val handlerForMidnight = Handler(Looper.getMainLooper())
    private val handlerForGetEpgUrl = Handler(Looper.getMainLooper())
    private val reminderHandler = Handler(Looper.getMainLooper())

    private val greyColor = Color.parseColor("#333333")
    private val whiteColor = Color.parseColor("#ffffff")

    private val client: OkHttpClient = ApiClient.http

    private var newestVersion = "v4.0.0"
    private val fragmentHandler = Handler(Looper.getMainLooper())
    private var channelCurrentEndTime = ""
    private var tempDate = ""
    var epgListDate = Utils.currentDateStr
    private val clockHandler = Handler(Looper.getMainLooper())

    private val runnableGetEpgUrl = Runnable {
        lifecycleScope.launch(Dispatchers.IO) {
        }
    }

//--------------------------------------- START Player.Listener ---------------------------------------------------

    private var playerListener = object : Player.Listener {
        override fun onRenderedFirstFrame() {
            super.onRenderedFirstFrame()
        }

        // The state argument is not read; the method queries exoPlayer.playbackState, which holds
        // the same value while the callback runs.
        override fun onPlaybackStateChanged(state: Int) {
            // While fast-forwarding close to the live edge, switch back to the live stream
            if (PlaybackSpeed.isFasterThanNormal(speedGear)) {
                // currentLiveOffset is C.TIME_UNSET, a negative value, when no live offset is
                // known, so the positive check limits this to streams with a real offset below the
                // threshold.
                if (exoPlayer.currentLiveOffset < 10840000
                    && exoPlayer.currentLiveOffset > 0
                ) {
                    // Speed is reset before isLive is set and before the live show is started, so
                    // the live stream does not start sped up.
                    resetSpeed()
                    isLive = true
                    disableMultipleControllerButtons()
                    startLiveShow()
                }
            }

            when (exoPlayer.playbackState) {
                Player.STATE_IDLE, Player.STATE_BUFFERING -> {}
                // The branches are checked in priority order, and only the first set flag is
                // handled per READY event.
                Player.STATE_READY -> {
                    if (isRememberedShow) {
                        handleRememberedShow()
                    } else if (reachGoalTime) {
                        handleGoalTime()
                    } else if (reachGoalTime0) {
                        handleGoalTime0()
                    } else {
                        handleDefaultState()
                    }
                }

                // Live streams that end are treated as a lost signal and retried, tutorials return
                // to the default stream, and recorded shows continue with the next show.
                Player.STATE_ENDED -> {
                    when {
                        isTutorialPlaying -> {
                            isTutorialPlaying = false
                            isLive = true
                            toastWith("Край на видеото")
                            prepareDefaultStream()
                        }

                        isLive -> {
                            toastWith("Изгубен сигнал.")
                            startTimer()
                        }

                        else -> startNextShow(true)
                    }
                }

                else -> Log.e("how_long", "State: ${exoPlayer.playbackState}")
            }
        }

        // The flag is cleared before seeking because the seek brings the player back to READY,
        // which must not apply the saved time twice.
        private fun handleRememberedShow() {
            isRememberedShow = false
            val sharedPref = getSharedPreferences("rememberProgress", MODE_PRIVATE)
            val rememberTime = sharedPref.getLong("rememberTime", 0)
            // The stored absolute time becomes an offset into the show, for example a time 20
            // minutes after showStartTimeInMS seeks to 1,200,000 ms.
            exoPlayer.seekTo(rememberTime - showStartTimeInMS)
            // Clearing the preferences makes the remembered position usable only once.
            sharedPref.edit().clear().apply()
            openController()
        }

        private fun handleGoalTime() {
            reachGoalTime = false
            exoPlayer.seekTo(exoPlayer.duration - CONTROLLER_MOVE_AMOUNT)
            // Worked case: with duration 3,600,000 ms and current position 3,300,000 ms, progress
            // is (3,300,000 - 300,000) / 3,600,000 * 200 = 166.
            timeBar.progress =  ((((exoPlayer.currentPosition.toDouble() - CONTROLLER_MOVE_AMOUNT))
                    / exoPlayer.duration) * timeBarMaxValue).toInt()

            // Focus moves to the rewind button only when the caller asked for it, which also
            // clears the request.
            if (focusOnRewindButton) {
                focusOnRewindButton = false
                rewindButton.requestFocus()
            }
        }

        private fun handleGoalTime0() {
            reachGoalTime0 = false
            // Seeks to 46 seconds before the end of the available stream and places the time bar
            // at the live position.
            exoPlayer.seekTo(exoPlayer.duration - 46.toDuration(DurationUnit.SECONDS).inWholeMilliseconds)
            timeBar.progress = getTimeBarLivePosition()

            // activatePause is a one-shot request: it pauses right after the seek and moves focus
            // to the play button. Otherwise focus goes to the time bar.
            if (activatePause) {
                activatePause = false
                exoPlayer.pause()
                playButton.requestFocus()
            } else {
                timeBar.requestFocus()
            }
        }

        private fun handleDefaultState() {
            val isSyncChecked = getIsSyncChecked()
            // The sync seek runs only when the sync preference is on and a sync time is still
            // pending. After that seek, syncLoadTimeInMS is zero, so the next READY goes to the
            // non-sync path.
            if (isSyncChecked && syncLoadTimeInMS != 0L) {
                handleSyncState()
            } else {
                handleNonSyncState(isSyncChecked)
            }
        }

        private fun handleSyncState() {
            // Only channels with channelRec equal to 1 are sought to the sync time. Otherwise the
            // pending request is marked finished and syncLoadTimeInMS stays as it is.
            if (channelList[currentChannelPosition].channelRec == 1) {
                exoPlayer.seekTo(syncLoadTimeInMS - showStartTimeInMS)
                syncLoadTimeInMS = 0
            } else {
                isRequestInProgress = false
                handleControllerVisibility()
            }
        }

        private fun handleNonSyncState(isSyncChecked: Boolean) {
            // With sync on but nothing pending, the request in progress ends here.
            if (isSyncChecked)
                isRequestInProgress = false

            // Priority order: a change started from the controller keeps the controller open, live
            // playback hides it, a remote up/down hides it once and clears its flag, and every
            // other case shows it.
            if (isUpOrDownFromController) {
                openController()
            } else if (isLive) {
                hideController()
            } else if (isUpOrDownFromRemote) {
                isUpOrDownFromRemote = false
                hideController()
            } else openController()
        }

        private fun handleControllerVisibility() {
            if (isUpOrDownFromController) openController() else hideController()
        }

        private fun hideController() {
            // Turning off useController keeps the player view from showing the controller again on
            // touch or key input; hideController alone would only hide it for now.
            exoPlayerView.useController = false
            exoPlayerView.hideController()
        }

        override fun onPlayerError(error: PlaybackException) {
            super.onPlayerError(error)
            val cause = error.cause
            when {
                // Falling behind the live window only matters for live playback; re-preparing the
                // default stream returns to the current live edge.
                isLive && cause is BehindLiveWindowException -> {
                    prepareDefaultStream()
                    return
                }

                // A playlist that stopped updating is skipped by moving to the next show.
                cause is HlsPlaylistTracker.PlaylistStuckException -> {
                    startNextShow(true)
                    return
                }

                cause is HttpDataSource.HttpDataSourceException -> {
                    // Only an invalid response code carries a status. A 403 re-prepares the
                    // default stream; other HTTP errors fall through to the error-code handling
                    // below.
                    val httpException = cause as? HttpDataSource.InvalidResponseCodeException

                    if (httpException != null) {
                        if ((httpException.responseCode == 403)) {
                            prepareDefaultStream()
                            return
                        }
                    }
                }
            }

            // Network connection failures and timeouts show a reconnect toast and start the retry
            // timer; every other error only tells the user to switch channel or show, without
            // retrying.
            when (error.errorCode) {
                PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED,
                PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT -> {
                    toastWith("Проблем с мрежата. Повторно свързване...")
                    startTimer()
                }
                else -> {
                    toastWith("Грешка в избрания канал/предаване! Моля превключете на друг/о!")
                }
            }
        }
    }

//--------------------------------------- END Player.Listener ---------------------------------------------------

}
