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

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import android.media.session.MediaSession
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.GestureDetector
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.NumberPicker
import android.widget.PopupWindow
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.common.util.Util
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.hls.playlist.HlsPlaylistTracker
import androidx.media3.exoplayer.source.BehindLiveWindowException
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import kotlin.io.deleteRecursively
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject
import org.threeten.bp.LocalDate
import org.threeten.bp.LocalTime
import org.threeten.bp.format.DateTimeFormatter
import org.threeten.bp.format.DateTimeParseException
import org.threeten.bp.temporal.ChronoUnit

/**
 * Serves as the selection listener for adapter views, the callback target for EpgFragment and
 * OrderFragment, and a lifecycle observer registered with the process-wide owner in onCreate.
 */
@SuppressLint("SetTextI18n")
class MainActivity : AppCompatActivity(), AdapterView.OnItemSelectedListener,
    EpgFragment.StreamCallback, OrderFragment.FragmentClosedListener, LifecycleObserver {
    /**
     * Replaced by a new list on every successful getChannels response and holds only channels
     * matching filterCategory, so indexes into it change when the filter changes.
     */
    lateinit var channelList: ArrayList<Channel>
    /**
     * Both lists are built on OkHttp's callback thread, and reading either before its first
     * successful load throws UninitializedPropertyAccessException.
     */
    private lateinit var catalogList: ArrayList<Catalog>
    private lateinit var catalogMoviesList: ArrayList<CatalogMovies>
    private lateinit var mediaSession: MediaSession

    /**
     * Nullable, so the safe call in openOrderingFragment does nothing while no adapter is
     * attached.
     */
    internal var channelAdapter: ChannelAdapter? = null
    private var epgAdapter: EpgAdapter? = null
    /**
     * The lateinit fields must be assigned before any handler runs, or reading them throws
     * UninitializedPropertyAccessException.
     */
    lateinit var channelListView: ListView
    lateinit var epgListView: ListView
    private lateinit var exoPlayerView: LegacyStylePlayerView
    private lateinit var controller: View
    private var relativeLayoutRoot: RelativeLayout? = null
    private lateinit var topBarLayout: RelativeLayout
    private lateinit var menuButton: Button
    // AD
    lateinit var timeBar: AdSeekBar

    private lateinit var playButton: ImageButton
    private lateinit var pauseButton: ImageButton
    private lateinit var previousButton: ImageButton
    private lateinit var nextButton: ImageButton
    private lateinit var repeatButton: ImageButton
    private lateinit var rewindButton: ImageButton
    private lateinit var fastForwardButton: ImageButton
    private lateinit var upButton: ImageButton
    private lateinit var downButton: ImageButton
    private lateinit var speedButton: ImageButton
    private lateinit var catalogButton: Button
    private lateinit var epgButton: ImageButton
    private lateinit var goUpInEpgList: Button
    private lateinit var goDownInEpgList: Button

    private lateinit var clockView: TextView
    private lateinit var positionTextView: TextView
    private lateinit var durationTextView: TextView
    private lateinit var channelCurrentTimeView: TextView
    private var adBreaksJob: Job? = null
    private var timerTask: TimerTask? = null
    private var untilMidnight: CountDownTimer? = null
    /**
     * Replaced on every digit, so only the 2-second window after the last keystroke commits the
     * channel.
     */
    private var numberPickerTimer: CountDownTimer? = null
    private lateinit var clockRunnable: Runnable
    private lateinit var reminderRunnable: Runnable
    private var currentToast: Toast? = null
    private lateinit var exoPlayer: ExoPlayer
    /**
     * Non-null while a retry timer runs: prepareDefaultStream starts it when offline, and
     * startChannel stops it before playing.
     */
    private var timer: Timer? = null
    //epg variables
    private var epgTimer: Timer? = null
    private lateinit var mediaSource: MediaSource
    private lateinit var currentShowUrl: String
    private lateinit var urlType: URLType
    lateinit var previewView: View
    lateinit var previewPopup: PopupWindow
    lateinit var previewImage: ImageView
    /**
     * While true, the countdown ends without switching channel.
     */
    private var isNumberPickerForced = false
    /**
     * Set by the first digit key and cleared in hideNumberPicker; while it is true the center key
     * confirms the typed number instead of opening the channel list.
     */
    private var isNumberPickerVisible = false

    private val prefs by lazy { AppPrefs(this) }
    private val reminderStore by lazy { ReminderStore(this) }
    /**
     * When empty, isCurrentShow returns false without parsing; otherwise it must be yyyy-MM-dd for
     * isToday, and changeChannel puts it before the sync time text.
     */
    private var currentShowCurrentDate = ""

    /**
     * Controller hide timeout in milliseconds.
     */
    private val CONTROLLER_TIMEOUT = 5000
    /**
     * Offset from the end of the stream that handleGoalTime seeks to, and also subtracted in its
     * time bar formula.
     */
    private var controllerMoveAmount: Long = 300000 // 5 minutes
    /**
     * Both step sizes are read from prefs in initController; sliderMoveAmount is the jump for
     * each D-pad left or right press on the time bar.
     */
    private var sliderMoveAmount: Long = 30000 // 30 seconds
    /**
     * Time bar progress runs from 0 to this value, so positions are scaled as position / duration
     * * 200.
     */
    private val timeBarMaxValue = 200.0
    // Direction
    private var direction = "up"
    /**
     * Grows by the names from each successful get_cats response; entries already present are kept.
     */
    private var categories = listOf("Всички")
    private var isTutorialPlaying = false
    private var shouldShowToast = false
    private var isExoPlayerControllerVisible = false
    /**
     * Checked by the media next/previous keys, which do nothing while this is true, so overlapping
     * show requests are not started.
     */
    var isRequestInProgress = false
    /**
     * Chooses between live and saved-show handling in the time bar listeners and in the position
     * text refresh.
     */
    var isLive = true
    /**
     * Reset to false before showPin and again after a successful unlock; the showPin callback
     * plays the media only if it became true.
     */
    var isShowUnlocked = true
    /**
     * When true, getChannels also stores its list as AppGlobals.fullChannelList.
     */
    private var isFirstLaunch = true
    /**
     * Set to true to make the next openListView fetch channels and rebuild the adapter.
     */
    private var reloadListView = false
    /**
     * Tracks the full EPG screen, unlike isEpgListOpen below, which tracks the EPG list opened
     * from the channel list; back closes the EPG before the EPG list.
     */
    private var isEpgOpened = false
    private var isEpgListOpen = false
    /**
     * Tracks whether showListView or closeChannelList ran last.
     */
    private var isChannelListOpen = false

    /**
     * When true, the next right press that opens the EPG list from the channel list also moves
     * focus to the catalog button and clears this flag.
     */
    private var shouldContinueFocus = false
    /**
     * One-shot flag: the next non-live checkAndPlay resets it instead of reading a new show id.
     */
    private var dontGetShowId = false
    private var goUpOrDownFromRemote = false
    /**
     * Set to true just before changeChannel runs for an up or down key, to mark the switch as
     * coming from the remote.
     */
    private var isUpOrDownFromRemote = false
    /**
     * The up and down buttons set this before calling changeChannel.
     */
    private var isUpOrDownFromController = false
    /**
     * The pause button sets this and reachGoalTime0 while live, before switching to the saved
     * file.
     */
    private var activatePause = false
    /**
     * Set to true whenever the ordering screen is opened.
     */
    private var isDefaultOrder = true
    /**
     * The rewind button sets this and reachGoalTime while live, just before switching to the saved
     * file.
     */
    private var focusOnRewindButton = false
    private var reachGoalTime = false
    private var reachGoalTime0 = false
    var isEpgInitialLoadComplete = false
    /**
     * Guards initPlayer so that repeated calls reuse one player until releasePlayer resets it.
     */
    private var isPlayerInitialized = false
    /**
     * Set before preparing a show so that the first READY seeks to the position saved under
     * "rememberProgress".
     */
    private var isRememberedShow = false

    private var channelToBeLoaded = 0
    /**
     * Index into channelList for the playing channel; progress and sync saving read channelId and
     * channelRec through it.
     */
    var currentChannelPosition = 0
    /**
     * Holds the value currentChannelPosition had just before an EPG click overwrote it.
     */
    private var previousChannelPosition = 0
    /**
     * Highest index that up/down navigation reaches; stepping past either end wraps to the other.
     */
    private var lastChannel = 0
    /**
     * 0 keeps every category; any other value keeps only channels whose "category" equals it.
     */
    private var filterCategory = 0
    /**
     * prepareStream treats 1 as a locked channel.
     */
    var isPinNeeded = 0
    /**
     * 0 means no show id is known; checkAndPlay refreshes it for non-live streams unless
     * dontGetShowId is set.
     */
    var currentShowProgId: Long = 0
    // Time constraints
    /**
     * Absolute start of the current show; subtracted from saved or sync times to get an offset
     * into the stream.
     */
    private var showStartTimeInMS: Long = 0
    /**
     * showEndTimeInMS is shown as the duration text, and showStartTimeInMS plus the player
     * position gives the position text.
     */
    private var showEndTimeInMS: Long = 0
    //variables for sync
    /**
     * Zero means no pending sync seek; handleSyncState resets it to zero after using it.
     */
    private var syncLoadTimeInMS: Long = 0
    private lateinit var channelForTopBar: Channel
    /**
     * Gates compactFragment's polling: the runnable only applies the layout or reschedules itself
     * while this is true, and clears it once the layout is applied.
     */
    private var isChecking: Boolean = true
    /**
     * -1 means the last check was online. The first offline check records the channel, and later
     * offline checks restore it, so the position stays where the connection dropped.
     */
    private var disconnectChannelPosition = -1
    private var urlToBeLoaded: String = ""

    // numberPicker
    /**
     * Holds the digits typed so far, at most three before it starts over.
     */
    private val numberPickerBuilder = StringBuilder()
    /**
     * Advanced by PlaybackSpeed.next on each speed button press.
     */
    private var speedGear = PlaybackSpeed.NORMAL
    /**
     * Counts consecutive stale checks in shouldRedrawTopBar and caps automatic redraws at one per
     * stale period.
     */
    private var topBarErrorCount = 0
    /**
     * Bound to the main looper, so the delayed hide/refresh checks run on the UI thread and may
     * touch views.
     */
    private var handlerToCloseTopBar = Handler(Looper.getMainLooper())
    private val handlerForMidnight = Handler(Looper.getMainLooper())
    /**
     * Runs runnableGetEpgUrl on the main thread; getEpgUrlWithTimer keeps a single pending run on
     * it.
     */
    internal val handlerForGetEpgUrl = Handler(Looper.getMainLooper())
    private val reminderHandler = Handler(Looper.getMainLooper())

    private val greyColor = Color.parseColor("#333333")
    private val whiteColor = Color.parseColor("#ffffff")

    /**
     * Used by both catalog fetches, while updateEpgLoad sends through ApiClient.http instead.
     */
    private val client: OkHttpClient = ApiClient.http

    /**
     * Compared with "v4.0.0" in openMenu; null or any other value makes the update item appear.
     */
    private var newestVersion = "v4.0.0"
    /**
     * Bound to the main looper, so the runnables posted by compactFragment run on the UI thread,
     * where fragment lookups and layout changes are allowed.
     */
    private val fragmentHandler = Handler(Looper.getMainLooper())
    private var channelCurrentEndTime = ""
    private var showDateLabel = ""
    /**
     * Reset to the current date string each time the EPG list is opened from the channel list.
     */
    var epgListDate = Utils.getCurrentDateStr()
    private val clockHandler = Handler(Looper.getMainLooper())

    internal val runnableGetEpgUrl = Runnable {
        lifecycleScope.launch(Dispatchers.IO) {
            fetchEpgUrlThenStartTimer()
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
            exoPlayer.seekTo(exoPlayer.duration - controllerMoveAmount)
            // Worked case: with duration 3,600,000 ms, the seek puts the position at 3,300,000 ms,
            // and progress is 3,300,000 / 3,600,000 * 200 = 183.
            timeBar.progress =  ((exoPlayer.currentPosition.toDouble()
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
            timeBar.progress = timeBarLivePosition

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

/*
 * Builds the main player screen. onCreate resets the EPG timing globals, inflates the layout and a
 * preview popup, then calls initializePlayer. initializePlayer wires the buttons, the channel and
 * EPG lists, the player view and gestures inside the block passed to getChannels, then loads
 * categories and the version and clears the cache. menuButton opens a popup menu whose items each
 * dismiss the popup, usually close the channel and EPG lists, and open one feature.
 * currentChannelPosition and previousChannelPosition are kept in step on every channel pick before
 * prepareDefaultStream runs.
 */

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        // All three EPG timing globals are zeroed before the layout loads, so each activity
        // creation starts its measurement from zero.
        AppGlobals.epgLoadEndTime = 0
        AppGlobals.epgLoadStartTime = 0
        AppGlobals.epgLoadTime = 0
        setContentView(R.layout.activity_main)
        mediaSession = MediaSession(this, "YourMediaSessionTag")

        initializePlayer()

        previewView = layoutInflater.inflate(R.layout.preview_layout, null)
        previewImage = previewView.findViewById(R.id.preview_image)
        // The last argument false makes this preview popup non-focusable, so key events keep going
        // to the activity while it is shown.
        previewPopup = PopupWindow(
            previewView,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            false
        )

        // Register the observer
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)


        // When getIsClockChecked returns false the clock view is removed from layout with GONE
        // rather than just hidden.
        if (getIsClockChecked()) {
            startClock()
        } else {
            findViewById<TextView>(R.id.clockTextView).visibility = View.GONE
        }
    }

    private fun initializePlayer() {
        // Everything that reads channelList or the lateinit views runs inside this block, so code
        // outside it must not touch topBarLayout, exoPlayerView or channelAdapter.
        getChannels {
            initMenuButton()
            initCatalogButton()
            initChannelListView()
            initEpgListView()
            updateNumberPicker("0", View.INVISIBLE)
            topBarLayout = findViewById(R.id.top_bar)

            channelCurrentTimeView = findViewById(R.id.top_datetime)

            relativeLayoutRoot = findViewById(R.id.relativeLayoutRoot)
            exoPlayerView = findViewById(R.id.exoPlayerView)
            // initPlayer runs only after exoPlayerView is looked up, and prepareDefaultStream runs
            // after initPlayer.
            initPlayer()

            prepareDefaultStream()

            isFirstLaunch = false
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

            initController()

            setGestureDetector()
            checkNewVersion()
        }
        getCategories()
        getVersion()
        clearCache()
    }

    // Empties the cache folder once after each app version change
    private fun clearCache(){
        val savedPreferences: SharedPreferences = getSharedPreferences("ClearCache", Context.MODE_PRIVATE)
        val lastVersion:Int = savedPreferences.getInt("LAST_VERSION", 0)
        val currentVersion = packageManager.getPackageInfo(packageName, 0).versionCode
        // The default of 0 never equals a real version code, so the cache is wiped on first run,
        // then once per version change. For example, a stored 41 and a current 42 trigger one
        // wipe, after which 42 is saved.
        if (currentVersion != lastVersion) {
            cacheDir.deleteRecursively()
            with (savedPreferences.edit()) {
                putInt("LAST_VERSION", currentVersion)
                apply()
            }
        }
    }



    private fun initMenuButton() {
        menuButton = findViewById(R.id.menuButton)
        buttonFocusSetter(menuButton)
        menuButton.setOnClickListener { openMenu() }

    }

    private fun initCatalogButton() {
        catalogButton = findViewById(R.id.catalogButton)
        buttonFocusSetter(catalogButton)
        catalogButton.setOnClickListener {
            closeChannelList()
            closeEpgList()
            openCatalog() }

    }

    private fun buttonFocusSetter(button: Button) {
        // The grey tint applies until the first focus change replaces it.
        button.backgroundTintList = ContextCompat.getColorStateList(this, R.color.grey)

        val colorDefault = greyColor
        val colorFocused = Color.parseColor("#ffa500") // Focused color
        // The order of colors matches states: a focused button gets #ffa500, and the empty state
        // array matches every other case, giving #333333.
        @Suppress("ConvertToStringTemplate") val colors = intArrayOf(colorFocused, colorDefault)
        val states = arrayOf(
            intArrayOf(android.R.attr.state_focused), // Focused state
            intArrayOf()
        )
        val colorStateList = ColorStateList(states, colors)

        // On focus the state list is applied as a tint; on focus loss a plain background color is
        // set instead.
        button.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                button.backgroundTintList = colorStateList
            } else {
                button.setBackgroundColor(colorDefault)
            }
        }
    }

    private fun openMenu() {
        val popupView = layoutInflater.inflate(R.layout.menu, null)
        // The true argument makes the menu popup focusable, so it receives key presses while open.
        val popupWindow = PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true)

        val menuEPG = popupView.findViewById<TextView>(R.id.textViewEPG)
        val menuCatalog = popupView.findViewById<TextView>(R.id.textViewCatalog)
        val menuCategories = popupView.findViewById<TextView>(R.id.textViewCategories)
        val menuOrder = popupView.findViewById<TextView>(R.id.textViewOrder)
        val menuUpdate = popupView.findViewById<TextView>(R.id.textViewUpdate)
        val menuInfo = popupView.findViewById<TextView>(R.id.textViewInfo)
        val menuSettings = popupView.findViewById<TextView>(R.id.textViewSettings)
        val menuClose = popupView.findViewById<TextView>(R.id.textViewClose)

        menuCategories.text = if (filterCategory != 0) "✔ Категории" else "☐ Категории"

        menuEPG.setOnClickListener { popupWindow.dismiss(); closeChannelList(); closeEpgList(); openEPG() }

        menuCatalog.setOnClickListener { popupWindow.dismiss(); closeChannelList(); closeEpgList(); openCatalog() }

        menuCategories.setOnClickListener { popupWindow.dismiss(); openCategories() }

        menuOrder.setOnClickListener { popupWindow.dismiss(); closeEpgList(); openOrder() }

        menuUpdate.setOnClickListener { popupWindow.dismiss(); openAppInPlayStore() }

        menuInfo.setOnClickListener { popupWindow.dismiss(); openInfo() }

        menuSettings.setOnClickListener { popupWindow.dismiss(); openSettings() }

        // The player position is saved before closeApp runs, so it is stored even though the app
        // is closing.
        menuClose.setOnClickListener {
            popupWindow.dismiss()
            rememberPlayerPosition()
            closeApp()
        }

        // Show the menu
        popupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0)

        // This list sets the order passed to focusLogicSetter. The update item is left out when
        // newestVersion equals "v4.0.0". Otherwise it is inserted at index 4, right after
        // menuOrder (index 3) and before menuInfo.
        val menuItems = mutableListOf(menuEPG, menuCatalog, menuCategories, menuOrder, menuInfo, menuSettings, menuClose)
        if(newestVersion == "v4.0.0") {
            menuUpdate.visibility = View.GONE
        } else {
            menuItems.add(4, menuUpdate)
        }

        focusLogicSetter(menuItems)
        // Focus starts on the first entry, the EPG item, once the popup is on screen.
        menuItems[0].requestFocus()
    }

    private fun openAppInPlayStore() {
        val appPackageName = packageName
        // The market: scheme is tried first. If no activity handles it, the same package page is
        // opened by https. A failure of that second start is not caught here.
        try {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    ("market://details?id=$appPackageName").toUri()
                )
            )
        } catch (anfe: ActivityNotFoundException) {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    ("https://play.google.com/store/apps/details?id=$appPackageName").toUri()
                )
            )
        }
    }

    private fun openInfo() {
        val popupView = layoutInflater.inflate(R.layout.menu_info, null)
        val popupWindow = PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true)

        val textViewHelp = popupView.findViewById<TextView>(R.id.textViewHelp)
        val textViewVideoHelp = popupView.findViewById<TextView>(R.id.textViewVideoHelp)
        val textViewVersion = popupView.findViewById<TextView>(R.id.textViewVersion)

        // The order here (help, video, version) is the order given to focusLogicSetter.
        focusLogicSetter(mutableListOf(textViewHelp, textViewVideoHelp, textViewVersion))
        textViewHelp.setOnClickListener { popupWindow.dismiss(); closeChannelList(); closeEpgList(); openHelpDialog()}

        textViewVideoHelp.setOnClickListener { popupWindow.dismiss(); closeChannelList(); closeEpgList(); openVideoTutorial() }

        textViewVersion.setOnClickListener { popupWindow.dismiss(); closeChannelList(); closeEpgList(); openVersionDialog() }

        // Show the menu
        textViewHelp.requestFocus()
        popupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0)
    }

    private fun openHelpDialog() {
        val dialogView = layoutInflater.inflate(R.layout.dialog_help, null)
        val alertDialogBuilder = AlertDialog.Builder(this)
        alertDialogBuilder.setView(dialogView)
        val alertDialog = alertDialogBuilder.create()

        val okButton = dialogView.findViewById<Button>(R.id.okBtn)
        val titleHeader = dialogView.findViewById<TextView>(R.id.title_header)
        val sharedPreferences = getSharedPreferences("loginPrefs", MODE_PRIVATE)
        // An empty default leaves the greeting ending in a comma and space when no login name is
        // stored.
        val loginName = sharedPreferences.getString("loginName", "").toString()
        @Suppress("ConvertToStringTemplate")
        titleHeader.text = "Добре дошли в Quatedex GO v4.0.0, " + loginName

        // Show the dialog
        okButton.setOnClickListener { alertDialog.dismiss() }
        alertDialog.show()
    }

    private fun openVersionDialog() {
        val dialogView = layoutInflater.inflate(R.layout.dialog_version, null)
        val alertDialogBuilder = AlertDialog.Builder(this)
        val verOkButton = dialogView.findViewById<Button>(R.id.verOkBtn)
        verOkButton.requestFocus()
        alertDialogBuilder.setView(dialogView)
        val alertDialog = alertDialogBuilder.create()
        verOkButton.setOnClickListener { alertDialog.dismiss() }
        alertDialog.show()
    }

    private fun initChannelListView() {
        channelListView = findViewById(R.id.my_list_view)
        channelAdapter = ChannelAdapter(this, channelList)
        channelListView.adapter = channelAdapter
        // The old position is copied before the new one is written, otherwise
        // previousChannelPosition would equal the new index.
        channelListView.setOnItemClickListener { _, _, position, _ ->
            previousChannelPosition = currentChannelPosition
            currentChannelPosition = position
            prepareDefaultStream()
        }
    }



    private fun initEpgListView() {
        epgListView = findViewById(R.id.epg_list_view)

        goUpInEpgList = findViewById<Button>(R.id.goUpInEpgList)
        goDownInEpgList = findViewById<Button>(R.id.goDownInEpgList)

        epgListView.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
            onEpgItemClick(parent, view, position, id)
        }

        // Only screens for which getIsLargeScreen returns false get their EPG list margin
        // rewritten.
        if (!getIsLargeScreen()) {
            // Get the layout parameters of the ListView
            val layoutParams = epgListView.layoutParams as ViewGroup.MarginLayoutParams

                val dpValue = 0
                val scale = resources.displayMetrics.density

                // The dp value is converted to pixels by adding 0.5 before truncating, which
                // rounds to the nearest pixel. With dpValue 0 the result is 0 on any density, for
                // example 0 * 2.0 + 0.5 = 0.5, which truncates to 0.
                layoutParams.marginStart = (dpValue * scale + 0.5f).toInt()


                // Set the new layoutParams back to the ListView
                epgListView.layoutParams = layoutParams

        }

        goUpInEpgList.setOnClickListener { v  ->
            onPreviousDayClick(v)
        }

        goDownInEpgList.setOnClickListener { v ->
            onNextDayClick(v)
        }

        // Whatever onEpgKeyDown returns becomes this listener's result, which tells the list
        // whether the key event was consumed.
        epgListView.setOnKeyListener { view, keyCode, event ->
            onEpgKeyDown(view, keyCode, event)
        }

    }

/*
 * Drives a TV guide screen with a channel list and a list of EPG entries for the day held in
 * epgListDate. Clicking an entry first settles which channel is meant. It then either schedules a
 * reminder or closes the guide and launches a coroutine fetch, picked from the show's date status
 * and its start and end times. Day navigation, by buttons or by D-pad at either end of the list,
 * moves epgListDate one day within a window around Utils.getCurrentDateStr(). A cached day in
 * AppGlobals.epgData is shown at once; otherwise an IO-dispatched load is launched.
 * isRequestInProgress is set before every launch and turns further navigation into a loading
 * indicator.
 */

    /**
     * Called when an item in the EPG list view is clicked. Handles the logic for
     * scheduling a reminder for a future show or loading a current or past show
     * based on its time and the selected channel's recording status.
     *
     * @param parent The AdapterView that was clicked (the epgListView).
     * @param view The view that was clicked.
     * @param position The position of the view in the adapter.
     * @param id The row id of the item that was clicked.
     */

    fun onEpgItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        // Without an adapter on either list there is nothing to resolve a click against, so an
        // error toast is shown and nothing else changes.
        if (epgAdapter == null || channelListView.adapter == null) {
            toastWith("Грешка в данните!")
            return
        }

        // The safe cast yields null both for a missing item and for one that is not an EPG, and
        // either case ends with a toast.
        val selectedEpgItem = epgAdapter?.getItem(position) as? EPG
        if (selectedEpgItem == null) {
            toastWith("Предаването НЕ е записано!")
            return
        }

        // On large screens the channel list keeps its own selection, so that wins;
        // INVALID_POSITION (-1) falls back to currentChannelPosition.
        val selectedPosition = if (getIsLargeScreen()) {
            // For large screens, use the currently selected channel from the list
            val selectedChannelPos = channelListView.selectedItemPosition
            if (selectedChannelPos != ListView.INVALID_POSITION) selectedChannelPos else currentChannelPosition
        } else {
            // For smaller screens, use the channel selected before opening the EPG
            currentChannelPosition
        }

        // Ensure selectedPosition is valid before using it
        if (selectedPosition < 0 || selectedPosition >= channelList.size) {
            // An out-of-range position returns silently, without a toast and without touching
            // currentShowProgId.
            return
        }

        currentShowProgId = selectedEpgItem.id.toLong()
        val channelId = channelList[selectedPosition].channelId
        previousChannelPosition = currentChannelPosition
        // Find the index of the channel with the matching channelId to ensure correct selection
        currentChannelPosition = channelList.indexOfFirst { it.channelId == channelId }

        val showDateStr: String = selectedEpgItem.tv_date
        // Only a channelRec value of exactly 1 counts as recordable; any other value sends every
        // click to scheduleReminder.
        val isChannelRecordable: Boolean = channelList[selectedPosition].channelRec == 1
        // The EPG start and end fields are scaled by 1000 to match the millisecond value, e.g.
        // end_s 72000 becomes 72,000,000, and a larger todayHoursInMilliseconds marks the show
        // ended.
        val hasShowEnded: Boolean = Utils.getTodayHoursInMilliseconds() > selectedEpgItem.end_s * 1000L
        val hasShowStarted: Boolean = Utils.getTodayHoursInMilliseconds() > selectedEpgItem.start_s * 1000L
        val relativeDateStatus = Utils.kindOfDayOfSelectedShow(showDateStr)

        // If the channel is not recordable, always treat the show as if it's in the future and schedule a reminder.
        if (!isChannelRecordable) {
            scheduleReminder(selectedEpgItem, channelList[selectedPosition])
            return
        }

        // --- Logic for RECORDABLE channels from here ---
        when (relativeDateStatus) {
            // A status outside 0 to 3 matches no branch, so the click does nothing further.
            0 -> toastWith("Грешка при определяне на датата на предаването!") // Cannot determine date
            3 -> {
                // Future date, schedule reminder
                scheduleReminder(selectedEpgItem, channelList[selectedPosition])
            }

            1 -> {
                closeEpgList()
                // The flag is raised before the coroutine starts, so a navigation tap arriving
                // meanwhile already sees the request as running.
                isRequestInProgress = true
                lifecycleScope.launch(Dispatchers.Main) {
                    loadAndPlayShow(channelId)
                }
            }

            2 -> { // Today's shows
                when {
                    // Ended is tested before started because an ended show has also started; the
                    // reverse order would route past shows to loadAndPlayShowOnAir.
                    hasShowEnded -> {
                        // The show has already ended, treat it as a past/archive show
                        closeEpgList()
                        isRequestInProgress = true
                        lifecycleScope.launch(Dispatchers.Main) {
                            loadAndPlayShow(channelId)
                        }
                    }
                    hasShowStarted -> {
                        // The show is currently live
                        closeEpgList()
                        isRequestInProgress = true
                        lifecycleScope.launch(Dispatchers.Main) {
                            loadAndPlayShowOnAir(channelId)
                        }
                    }
                    else -> {
                        // The show is today but hasn't started yet, schedule reminder
                        scheduleReminder(selectedEpgItem, channelList[selectedPosition])
                    }
                }
            }
        }
    }

    /**
     * Called when the "Previous Day" button is clicked. Updates the EPG list
     * to show the programming guide for the day before the currently displayed day.
     * If the previous day's EPG data is not already loaded, it initiates a fetch request.
     *
     * @param view The View that was clicked, which is the "Previous Day" button.
     */
    fun onPreviousDayClick(view: View) {
        // The current list is moved to its top before the range check, so this scroll happens even
        // when the previous day is out of range.
        focusAndScroll("up")
        if (areDatesWithinRange(Utils.getCurrentDateStr(), incrementDateWith(-1))) {
            if (!isRequestInProgress) {
                // epgListDate is updated before the cache lookup, so the lookup and the launched
                // load both see the new day.
                epgListDate = incrementDateWith(-1)
                if (AppGlobals.epgData[epgListDate] == null) {
                    isRequestInProgress = true
                    lifecycleScope.launch(Dispatchers.IO) {
                        loadEpgThenFocusDown()
                    }
                } else {
                    currentToast?.cancel()
                    // A cached day opens immediately; the selection then jumps to the last entry
                    // so the user lands next to the day just left.
                    openEpgListView(channelList[currentChannelPosition].channelId)
                    focusAndScroll("down")
                }
            } else {
                // A tap during a running request only shows the loading indicator and is not
                // queued.
                Utils.showLoading(this)
            }
        }
    }

    /**
     * OnClickListener for the "Next Day" button in the EPG view.
     *
     * @param view The View that was clicked (the "Next Day" button).
     */
    fun onNextDayClick(view: View) {
        focusAndScroll("down")
        if (areDatesWithinRange(Utils.getCurrentDateStr(), incrementDateWith(1))) {
            if (!isRequestInProgress) {
                epgListDate = incrementDateWith(1)
                if (AppGlobals.epgData[epgListDate] == null) {
                    isRequestInProgress = true
                    lifecycleScope.launch(Dispatchers.IO) {
                        loadEpgThenFocusUp()
                    }
                } else {
                    // Unlike the previous-day path, no pending toast is cancelled here, and the
                    // selection lands on the first entry of the new day.
                    openEpgListView(channelList[currentChannelPosition].channelId)
                    focusAndScroll("up")
                }
            } else {
                Utils.showLoading(this)
            }
        }
    }

    /**
     * Intercepts D-pad presses only at the list edges to switch days, taking the channel from
     * channelListView's selection instead of currentChannelPosition.
     */
    fun onEpgKeyDown(view: View, keyCode: Int, event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN) {
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_UP -> {
                    // Only UP on the first entry switches days; returning true consumes the key
                    // even when the day is out of range, so focus stays in the list.
                    if (epgListView.selectedItemPosition == 0) {
                        if (areDatesWithinRange(Utils.getCurrentDateStr(), incrementDateWith(-1))) {
                            if (!isRequestInProgress) {
                                epgListDate = incrementDateWith(-1)
                                if (AppGlobals.epgData[epgListDate] == null) {
                                    isRequestInProgress = true
                                    lifecycleScope.launch(Dispatchers.IO) {
                                        initEpgListViewLoadDown()
                                    }
                                } else {
                                    currentToast?.cancel()
                                    openEpgListView(channelList[channelListView.selectedItemPosition].channelId)
                                    focusAndScroll("down")
                                }
                            } else {
                                Utils.showLoading(this)
                            }
                        }
                        return true
                    }
                }

                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    // With 20 entries the last index is 19, so only a DOWN press at position 19
                    // moves to the next day.
                    val isLastItem = epgAdapter != null && epgListView.selectedItemPosition == epgAdapter?.count!! - 1
                    if (isLastItem) {
                        if (areDatesWithinRange(Utils.getCurrentDateStr(), incrementDateWith(1))) {
                            if (!isRequestInProgress) {
                                epgListDate = incrementDateWith(1)
                                if (AppGlobals.epgData[epgListDate] == null) {
                                    isRequestInProgress = true
                                    lifecycleScope.launch(Dispatchers.IO) {
                                        initEpgListViewLoadUp()
                                    }
                                } else {
                                    openEpgListView(channelList[channelListView.selectedItemPosition].channelId)
                                    focusAndScroll("up")
                                }
                            } else {
                                Utils.showLoading(this)
                            }
                        }
                        return true
                    }
                }
            }
        }
        // Returning false off the edges lets the ListView move its selection normally.
        return false // For all other key events, let the default behavior proceed.
    }

    /**
     * Increments the current `epgListDate` by a specified number of days.
     *
     * This function parses the `epgListDate` string, adds the given `days`, and then
     * formats the new date back into a string.
     *
     * @param days The number of days to increment or decrement. Positive values move
     *             the date forward in time, while negative values move it backward.
     * @return The new date as a formatted string (e.g., "yyyy-MM-dd").
     */
    private fun incrementDateWith(days: Int) : String {
        val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd")
        // LocalDate handles month and year rollover, and a string not matching yyyy-MM-dd makes
        // parse throw DateTimeParseException to the caller.
        val date = LocalDate.parse(epgListDate, formatter)
        val newDate = date.plusDays(days.toLong())
        return newDate.format(formatter)
    }


    /**
     * Checks whether the second date lies from 8 days before to 1 day after the first; a parse
     * failure shows a toast and returns false.
     */
    fun areDatesWithinRange(dateStr1: String, dateStr2: String): Boolean {
        val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd")

        return try {
            val date1 = LocalDate.parse(dateStr1, formatter) // Today's date
            val date2 = LocalDate.parse(dateStr2, formatter) // Date after a change

            // between is negative when date2 is earlier; if epgListDate is already 8 days back,
            // one more day back gives -9 and is rejected.
            val daysBetween = ChronoUnit.DAYS.between(date1, date2)

            // Allowed range: from 8 days before date1 up to 1 day after it.
            daysBetween in -8..1
        } catch (e: DateTimeParseException) {
            toastWith("Грешка при определяне на датите!")
            false
        }
    }

    /**
     * Any direction other than "down" selects the first entry; with no adapter or an empty list,
     * selection and focus are left alone.
     */
    internal fun focusAndScroll(direction: String) {
        if (epgAdapter != null && epgAdapter!!.count > 0) {
            val targetPosition = if (direction == "down") epgAdapter!!.count - 1 else 0

            // Update the selection and scroll the ListView to the target item
            epgListView.setSelection(targetPosition)

            // Move focus to the EPG list
            epgListView.requestFocus()
        }
    }

/*
 * Opens a channel's programme list from AppGlobals.epgData, which is keyed first by date and then
 * by channel id. When nothing is found, it shows a toast and sets shouldContinueFocus. When
 * areDatesWithinRange accepts today's date and the date from incrementDateWith(-1), and that date
 * has no data yet, the data is fetched on the IO dispatcher and openEpgListViewToast then runs on the
 * main thread. Showing and closing keep isEpgListOpen in step with the visibility of the list and
 * its buttons. getBaseUrl trims a URL.
 */

    fun openEpgListView(channelId: Int) {
        // When getIsEpgListChecked returns false, the method returns and nothing changes.
        if (!getIsEpgListChecked()){
            return
        }
        // A null epgListDate, or a missing date or channel entry, leaves list null, so the empty
        // branch below handles it.
        val programsForDate = AppGlobals.epgData[epgListDate]
        val list = programsForDate?.get(channelId)

        // Check if there are any programs for the selected channel
        if (list.isNullOrEmpty()) {
            // Before the initial load completes, the toast asks the user to try later; after it,
            // both lookups are logged and the toast reports that the channel has no list.
            if (!isEpgInitialLoadComplete) {
                toastWith("Листа с предавания са в процес на зареждане!\nПробвайте пак по-късно!")
            } else {
                Log.e("problem", list.toString())
                Log.e("problem", programsForDate.toString())
                toastWith("Лист с предавания за този канал НЯМА!")
            }
            shouldContinueFocus = true
            return
        }

        if (areDatesWithinRange(Utils.getCurrentDateStr(), incrementDateWith(-1))) {
            if (AppGlobals.epgData[incrementDateWith(-1)] == null) {
                isRequestInProgress = true
                lifecycleScope.launch(Dispatchers.IO) {
                    EPGUtils.getEpgSequentially(incrementDateWith(-1))
                    // Switching back to Main means openEpgListViewToast runs on the main thread, and
                    // only after getEpgSequentially returns.
                    withContext(Dispatchers.Main) {
                        openEpgListViewToast()
                    }
                }
            }
        }
        // The !! cannot fail, because the null-or-empty case returned above. The list is shown at
        // once, without waiting for the fetch.
        epgAdapter = EpgAdapter(this, list!!)
        epgListView.adapter = epgAdapter
        showEpgListView()

        val currentTime = Utils.getCurrentTime()

        // Each entry's start and end times are joined to epgListDate, giving "yyyy-MM-dd HH:mm". A
        // programme matches only when the current time lies strictly between them, so a start
        // exactly equal to now is not picked. The index stays -1 when nothing matches.
        var currentProgramIndex = -1
        for (i in list.indices) {
            val program = list[i]
            val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm")
            val startTime = dateFormat.parse(epgListDate + " " + program.start)
            val endTime = dateFormat.parse(epgListDate + " " + program.end)
            // The day's last programme ends at 00:00 of the next day.
            if (!endTime.after(startTime)) endTime.time += 24 * 60 * 60 * 1000L
            if (currentTime.after(startTime) && currentTime.before(endTime)) {
                currentProgramIndex = i
                break
            }
        }

        // Auto focus on the current program if found
        if (currentProgramIndex != -1) {
            epgListView.setSelection(currentProgramIndex)
        } else {
            // If current program not found, focus on the first item
            if (list.isNotEmpty()) {
                epgListView.setSelection(0)
            }
        }
    }

    private fun showEpgListView() {
        isEpgListOpen = true
        epgListView.visibility = View.VISIBLE
        // The up/down buttons appear only when getIsLargeScreen returns false.
        if (!getIsLargeScreen()) {
            goUpInEpgList.visibility = View.VISIBLE
            goDownInEpgList.visibility = View.VISIBLE
        }
        epgListView.requestFocus()
    }

    private fun closeEpgList() {
        isEpgListOpen = false
        // The isInitialized checks let closeEpgList run before the views are assigned, without an
        // UninitializedPropertyAccessException.
        if (this::epgListView.isInitialized) {
            epgListView.visibility = View.GONE
        }
        if (this::goUpInEpgList.isInitialized) {
            goUpInEpgList.visibility = View.GONE
        }
        if (this::goDownInEpgList.isInitialized) {
            goDownInEpgList.visibility = View.GONE
        }
        if (this::channelListView.isInitialized) {
            channelListView.requestFocus()
        }
    }

    fun getBaseUrl(url: String): String {
        // Keeps the scheme, the host and the first two path segments
        val regex = Regex("^(https?://[^/]+/[^/]+/[^/]+)")
        // With three path segments, the URL is cut after the second segment. With fewer than two
        // segments, or a scheme other than http or https, nothing matches and the result is an
        // empty string.
        return regex.find(url)?.value ?: ""
    }

/*
 * Sets up the playback screen's controller on top of an ExoPlayer, for a channel list that mixes
 * live streams and saved shows. initController looks up the controller views and wires them, so it
 * must run after exoPlayerView, exoPlayer, prefs and channelList are ready. Touch drags and D-pad
 * presses on the time bar become millisecond positions and are sent to live-mode or saved-show
 * handling depending on isLive. The buttons mostly set flags, then switch to the saved file, the
 * live stream or another channel, and later handling reads those flags.
 */

    // Looks up the player controller views, sets the time bar tints and attaches
    // the listeners for the time bar, the buttons and the focus changes.
    @SuppressLint("ClickableViewAccessibility")
    private fun initController() {

        controllerMoveAmount = prefs.controllerMoveAmountMs
        sliderMoveAmount = prefs.sliderMoveAmountMs

        controller = exoPlayerView.findViewById(R.id.exo_controller)

        positionTextView = exoPlayerView.findViewById(R.id.exo_position)
        durationTextView = exoPlayerView.findViewById(R.id.exo_duration)

        timeBar = exoPlayerView.findViewById(R.id.time_bar)

        timeBar.setProgressTintList(
            ColorStateList.valueOf(
                ContextCompat.getColor(this, R.color.coolOrange)
            )
        )
        timeBar.setProgressBackgroundTintList(
            ColorStateList.valueOf(
                ContextCompat.getColor(this, R.color.white)
            )
        )
        timeBar.setSecondaryProgressTintList(
            ColorStateList.valueOf(
                ContextCompat.getColor(this, R.color.coolOrange)
            )
        )

        timeBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (fromUser) {

                    val totalDuration = getTotalDurationInMS()
                    // Scales the bar position to show time in proportion. With a total of
                    // 3,600,000 ms and progress at half of timeBarMaxValue, this gives 1,800,000
                    // ms.
                    val currentTimeBarInMS = (totalDuration * (progress / timeBarMaxValue)).toLong()

                    if(isLive) {
                        handleLiveMode(currentTimeBarInMS)

                    } else {
                        handleSavedShowMode(currentTimeBarInMS, progress)
                    }
                }
            }

            // The preview is only visible while a drag is in progress, and releasing the bar also
            // dismisses the popup.
            override fun onStartTrackingTouch(seekBar: SeekBar) {
                previewView.visibility = View.VISIBLE
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                previewPopup.dismiss()
                previewView.visibility = View.INVISIBLE
            }
        })


        // Only key-down events are handled, and any key other than left or right returns false so
        // focus can still move away from the bar.
        timeBar.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN) {
                val totalDurationMs = getTotalDurationInMS()
                val currentPos = exoPlayer.currentPosition

                val newPosition = when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_LEFT -> {
                        // Clamped at the start. At position 5,000 ms with a 10,000 ms step, the
                        // seek goes to 0.
                        max(currentPos - sliderMoveAmount, 0L)
                    }
                    KeyEvent.KEYCODE_DPAD_RIGHT -> {
                        // Clamped at the end of the show, so a right press never seeks past the
                        // total duration.
                        min(currentPos + sliderMoveAmount, totalDurationMs)
                    }
                    else -> return@setOnKeyListener false
                }

                exoPlayer.seekTo(newPosition)

                // Converts the new time back to a bar position and sets it by hand, because the
                // bar's own key handling is bypassed.
                val newProgress = ((newPosition.toFloat() / totalDurationMs) * timeBarMaxValue).toInt()
                timeBar.progress = newProgress

                // Taken from the rounded progress rather than newPosition, so this time falls on
                // the bar's step grid, as in the touch path.
                val currentTimeBarInMS = (newProgress / timeBarMaxValue * getTotalDurationInMS()).toLong()

                if(isLive) {
                    handleLiveMode(currentTimeBarInMS)

                } else {
                    // If a saved show is still airing, reaching the point where it meets the live
                    // broadcast switches to the live stream.
                    if(currentTimeBarInMS >= durationPassedToLiveInMS && AppGlobals.showIsNotEnded) {
                        switchToLiveStream()
                    } else {
                        // The preview popup is only updated for channels whose thumbnails flag
                        // equals 1.
                        if(channelList[currentChannelPosition].thumbnails == 1) {
                            updatePreviewPopup(newProgress)
                        }
                    }
                }

                // Returning true consumes the press, so the SeekBar does not move the bar a second
                // time.
                return@setOnKeyListener true
            }

            return@setOnKeyListener false
        }

        // Runs on every layout pass of the position text and recomputes both texts and the bar
        // from the current state.
        positionTextView.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            durationTextView.text = Utils.convertMillisecondsToText(showEndTimeInMS)

            if(isLive) {
                positionTextView.text = "\uD83D\uDD34 На живо"
                // In live mode the bar is pinned to the live position and ad break marks are
                // removed.
                timeBar.progress = timeBarLivePosition
                timeBar.clearAdBreaks()
            } else {

                if(this::positionTextView.isInitialized) {
                    positionTextView.text =
                        Utils.convertMillisecondsToText(
                            showStartTimeInMS + exoPlayer.currentPosition
                        )
                }
            }

            // The secondary progress always marks the live position, so it shows how far the
            // broadcast has reached in either mode.
            timeBar.secondaryProgress = timeBarLivePosition
        }

        speedButton = controller.findViewById(R.id.speed_button)
        upButton = controller.findViewById(R.id.up_button)
        downButton = controller.findViewById(R.id.down_button)
        previousButton = controller.findViewById(R.id.exo_prev)
        repeatButton = controller.findViewById(R.id.exo_repeat_show)
        rewindButton = controller.findViewById(R.id.exo_rew)
        playButton = controller.findViewById(R.id.exo_play)
        pauseButton = controller.findViewById(R.id.exo_pause)
        fastForwardButton = controller.findViewById(R.id.exo_ffwd)
        nextButton = controller.findViewById(R.id.exo_next_show)
        epgButton = controller.findViewById(R.id.epg_button)

        speedButton.setOnClickListener {
            speedGear = PlaybackSpeed.next(speedGear)
            resumeSpeed()
        }

        upButton.setOnClickListener {
            isUpOrDownFromController = true
            direction = "up"
            changeChannel(direction)
        }

        downButton.setOnClickListener {
            isUpOrDownFromController = true
            direction = "down"
            changeChannel(direction)
        }

        previousButton.setOnClickListener {
            if (!isRequestInProgress) startPreviousShow(true)
        }

        // While live, this opens the saved file of the current show; otherwise it restarts the
        // current file from its start.
        repeatButton.setOnClickListener {
            if (isLive) {
                startLiveShowSavedFile()
            } else {
                exoPlayerView.player?.seekTo(0)
            }
        }

        // While live, the flags are set before the switch, so rewinding can continue once the
        // saved file is playing.
        rewindButton.setOnClickListener {
            if(!isLive) {
                rewind()
            } else {
                reachGoalTime = true
                focusOnRewindButton = true
                startLiveShowSavedFile()
            }

        }

        // Live playback is not paused directly; it switches to the saved file with the pause flags
        // set.
        pauseButton.setOnClickListener {
            if(isLive) {
                reachGoalTime0 = true
                activatePause = true
                startLiveShowSavedFile()
            } else {
                exoPlayer.pause()
            }

        }

        fastForwardButton.setOnClickListener {
            fastForward()
        }

        nextButton.setOnClickListener {
            if (!isRequestInProgress) startNextShow(false)
        }

        epgButton.setOnClickListener {
            // The controller is turned off before the EPG opens.
            exoPlayerView.useController = false
            openEPG()
        }

        disableMultipleControllerButtons()

        // Both drawables are loaded once and reused on every focus change.
        val defaultThumb = resources.getDrawable(R.drawable.default_thumb, null)
        val focusedThumb = resources.getDrawable(R.drawable.focused_thumb, null)

        // The bar uses the focused thumb drawable only while it has focus, and shows the preview then.
        timeBar.onFocusChangeListener = View.OnFocusChangeListener { view, hasFocus ->
            onTimeBarFocusChange(focusedThumb, defaultThumb, view, hasFocus)
        }
    }

/*
 * Hosts a TV player screen that switches between a live channel stream and a recorded copy of the
 * current show. Time-bar movement goes through handleLiveMode and handleSavedShowMode: seeking
 * behind the live point loads the saved file, and seeking to or past it returns to the live
 * stream. While recorded playback is focused, preview frames are fetched with Glide and shown in a
 * popup above the time-bar thumb. Touch gestures on the player view open lists or the EPG, toggle
 * the controller and change channel. isLive, isRequestInProgress and the open/closed flags are
 * shared state that every handler reads before it acts.
 */

    /**
     * Swaps the thumb drawable on focus change; when the bar gains focus during recorded playback,
     * the preview appears only on channels whose thumbnails flag is 1.
     */
    private fun onTimeBarFocusChange(
        focusedThumb: Drawable,
        defaultThumb: Drawable,
        view: View,
        hasFocus: Boolean
    ) {
        timeBar.setThumb(if (hasFocus) focusedThumb else defaultThumb)

        if (hasFocus) {
            // Focus can reach the bar before the first stream is set, when there is nothing to preview.
            if (!isLive && ::currentShowUrl.isInitialized) {
                if (channelList[currentChannelPosition].thumbnails == 1) {
                    previewView.visibility = View.VISIBLE
                    updatePreviewPopup(timeBar.progress)
                }
            }
        } else {
            previewPopup.dismiss()
            previewView.visibility = View.INVISIBLE
        }
    }

    /**
     * Live playback cannot move forward past the live point. Any position earlier than the elapsed
     * show time starts the saved file, and anything else snaps the bar back to the live position.
     */
    private fun handleLiveMode(currentTimeBarInMS: Long) {
        if (currentTimeBarInMS < durationPassedToLiveInMS) {
            reachGoalTime0 = true
            startLiveShowSavedFile()
        } else {
            timeBar.progress = timeBarLivePosition
        }
    }

    private fun handleSavedShowMode(currentTimeBarInMS: Long, progress: Int) {
        // Seeking to or past the live edge only goes back to the live stream while the show is
        // still airing. Once it has ended, the seek stays inside the recording.
        if (currentTimeBarInMS >= durationPassedToLiveInMS && AppGlobals.showIsNotEnded) {
            switchToLiveStream()
        } else {
            exoPlayer.seekTo(currentTimeBarInMS)
            if (channelList[currentChannelPosition].thumbnails == 1) {
                updatePreviewPopup(progress)
            }
        }
    }

    /**
     * Cancels any earlier fetch first so that a stale response cannot fill the bar for a show that
     * is no longer playing.
     */
    private fun loadAdBreaks() {
        adBreaksJob?.cancel()

        // The time bar may not be set up yet
        if (!::timeBar.isInitialized)
            return

        timeBar.clearAdBreaks()

        if (!isLive) {
            // The URL and programme id are captured before launch, so a show change while the
            // fetch runs does not alter its arguments. lifecycleScope cancels the job when the
            // activity is destroyed.
            val baseUrl = getBaseUrl(currentShowUrl)
            val progId = currentShowProgId
            adBreaksJob = lifecycleScope.launch {
                loadAdBreaks(baseUrl, progId)
            }
        }
    }

    /**
     * The controller is disabled and hidden because live playback has no seekable range for it to
     * show.
     */
    private fun switchToLiveStream() {
        prepareDefaultStream()
        isLive = true
        disableMultipleControllerButtons()
        timeBar.progress = timeBarLivePosition
        exoPlayerView.useController = false
        exoPlayerView.hideController()
    }

    private fun updatePreviewPopup(progress: Int) {
        val (thumbPosX, thumbPosY) = getThumbPosition(progress)

        // A popup that has not been shown yet has not been measured either.
        if (previewView.measuredWidth == 0) previewView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        val popupWidth = previewView.measuredWidth
        val popupHeight = previewView.measuredHeight
        // Centres the popup on the thumb and places it 20 px above the bar. For example, a thumb
        // at x=500, y=900 with a 200×120 preview gives a popup at (400, 760).
        val xPos = thumbPosX - popupWidth / 2
        val yPos = thumbPosY - popupHeight - 20

        // Dismissing first lets the next showAtLocation place the popup at the new position. It
        // reappears only after the frame has loaded.
        if (previewPopup.isShowing)
            previewPopup.dismiss()

        loadVideoFrame(xPos, yPos)
    }

    private fun getThumbPosition(progress: Int): Pair<Int, Int> {
        val seekBarLocation = IntArray(2)
        timeBar.getLocationOnScreen(seekBarLocation)
        val seekBarWidth = timeBar.width - timeBar.paddingLeft - timeBar.paddingRight
        // The thumb offset is the progress taken as a fraction of the bar's maximum and scaled
        // across the padded track width.
        val thumbOffset = progress.toFloat() / timeBarMaxValue
        val thumbPosX = seekBarLocation[0] + timeBar.paddingLeft + (seekBarWidth * thumbOffset).toInt()
        val thumbPosY = seekBarLocation[1]
        return Pair(thumbPosX, thumbPosY)
    }

    private fun loadVideoFrame(xPos: Int, yPos: Int) {
        val baseUrl = getBaseUrl(currentShowUrl)
        // The frame time is the show start plus the player position, formatted as HHMMSS in the
        // PNG name together with currentShowCurrentDate.
        val frameTimeInMS = showStartTimeInMS + exoPlayer.currentPosition
        val imageLink =
            "$baseUrl/img/tmb-${currentShowCurrentDate}_${Utils.convertMillisToHHMMSS(frameTimeInMS)}.png"

        Glide.with(previewImage.context)
            .asBitmap()
            .load(imageLink)
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .centerCrop()
            .listener(object : RequestListener<Bitmap> {
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Bitmap>,
                    isFirstResource: Boolean
                ): Boolean {
                    // Returning false leaves error handling to Glide. No popup is shown when
                    // loading fails.
                    return false
                }

                override fun onResourceReady(
                    resource: Bitmap,
                    model: Any,
                    target: Target<Bitmap>,
                    dataSource: DataSource,
                    isFirstResource: Boolean
                ): Boolean {
                    // The popup opens only once a bitmap is ready, so an empty frame never
                    // appears, and only while the bar still has focus: showing the controller
                    // passes focus through the bar. Returning false lets Glide still place the
                    // bitmap into previewImage.
                    if (timeBar.isFocused)
                        previewPopup.showAtLocation(timeBar, Gravity.NO_GRAVITY, xPos, yPos)
                    return false
                }
            })
            .into(previewImage)
    }

    private val timeBarLivePosition: Int
        get() {
            val durationPassed = durationPassedToLiveInMS.toDouble()
            val total = getTotalDurationInMS().toDouble()
            return ((durationPassed / total) * timeBarMaxValue).toInt()
        }

    /**
     * Milliseconds the show has been running. For example, a show that started 30 minutes ago
     * gives 1,800,000.
     */
    private val durationPassedToLiveInMS: Long
        get() {
            return Utils.getCurrentTimeInMS() - showStartTimeInMS
        }

    private fun startLiveShowSavedFile() {
        // Setting the flag blocks vertical flings from changing channel until the saved file has
        // started.
        isRequestInProgress = true
        lifecycleScope.launch(Dispatchers.Main) {
            val channelId = channelList[currentChannelPosition].channelId
            val url = Utils.getURL(channelId, 0L, true, true, false, false, false, "")
            // Live state and PIN requirement are read from AppGlobals rather than assumed, and
            // passed to checkAndPlay.
            isLive = AppGlobals.isLiveShow
            isPinNeeded = AppGlobals.isPinNeeded
            checkAndPlay(url, isLive)
            isRequestInProgress = false
            exoPlayerView.useController = false
            exoPlayerView.hideController()

            openController()

        }
    }

    private fun setGestureDetector() {
        val listener = object : GestureDetector.SimpleOnGestureListener() {
            private val SWIPE_THRESHOLD = 100
            private val SWIPE_VELOCITY_THRESHOLD = 100

            // A tap first closes the EPG if it is open. In live mode it then opens the channel
            // list, or closes the EPG list before the channel list. In recorded mode it shows the
            // controller.
            override fun onSingleTapUp(e: MotionEvent): Boolean {
                if (isEpgOpened) {
                    closeEPG()
                } else {
                    if (isLive) {
                        if (!isChannelListOpen) {
                            openListView()
                        } else {
                            if (isEpgListOpen) {
                                closeEpgList()
                            } else {
                                closeChannelList()
                            }
                        }
                    } else {
                        openController()
                    }
                }
                return super.onSingleTapUp(e)
            }

            override fun onLongPress(e: MotionEvent) {

                // A long press opens the EPG when no list is shown. With the channel list open, it
                // opens the EPG list for the current channel at today's date, after checking the
                // position is not -1 and is inside the list.
                if (!isChannelListOpen) {
                    openEPG()
                } else {
                    val focusedPosition = currentChannelPosition
                    if (focusedPosition != -1 && focusedPosition < channelList.size) {
                        val selectedChannel = channelList[focusedPosition]
                        AppGlobals.selectedChannelRec = selectedChannel.channelRec
                        epgListDate = Utils.getCurrentDateStr()
                        openEpgListView(selectedChannel.channelId)
                    }
                }
                super.onLongPress(e)
            }

            override fun onFling(
                startEvent: MotionEvent?,
                endEvent: MotionEvent,
                velocityX: Float,
                velocityY: Float
            ): Boolean {
                try {
                    // A positive diffY means the finger moved down. A non-null assertion failure on
                    // startEvent is caught below and returns
                    // false.
                    val diffY = endEvent.y - startEvent!!.y
                    val diffX = endEvent.x - startEvent.x
                    if (abs(diffX) > abs(diffY)) {
                        // Horizontal swipes longer than 100 px and faster than 100 px/s toggle the
                        // controller instead of changing channel.
                        if (abs(diffX) > SWIPE_THRESHOLD && abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                            if (isExoPlayerControllerVisible()) {
                                exoPlayerView.useController = false
                            } else {
                                openController()
                            }
                            return true
                        }
                    } else if (abs(diffY) > SWIPE_THRESHOLD && abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
                        if (!isRequestInProgress) {
                            if (diffY > 0) {
                                direction = "down"
                                changeChannel(direction)
                            } else {
                                direction = "up"
                                changeChannel(direction)
                            }
                        }
                        return true
                    }

                } catch (exception: Exception) {
                    exception.printStackTrace()
                }
                return false
            }
        }
        val gestureDetector = GestureDetector(exoPlayerView.context, listener)
        // Returning true consumes every event, so the detector receives the whole sequence
        // starting with ACTION_DOWN, and the view's own touch handling never runs.
        exoPlayerView.setOnTouchListener { _, event ->
            gestureDetector.onTouchEvent(event)
            true
        }

    }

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
                val responseJson = try {
                    JSONObject(response.body?.string()!!)
                } catch (e: Exception) {
                    runOnUiThread {
                        toastWith("Грешка в услугата (№10)! Версията не е получена.")
                    }
                    return
                }
                try {
                    newestVersion = responseJson.getString("ver")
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
            exoPlayerView.useController = false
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
                val catalogTypeToFetch = when (AppGlobals.lastSelectedCatalogTab) {
                    0 -> "series"
                    1 -> "show"
                    2 -> "kids"
                    else -> null
                }
                if (!AppGlobals.isAlphabetOnFocus && catalogTypeToFetch != null) {
                    getCatalog(catalogTypeToFetch) { catalogFragment.onDpadRightPressed() }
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

/*
 * Handles remote-control input for a player screen: each execute*Key method maps one key to an
 * action and returns true so the key counts as consumed. Channel switching runs through shared
 * positions (currentChannelPosition, previousChannelPosition, disconnectChannelPosition) and the
 * isLive flag, which together choose between the default live stream, with several controller
 * buttons disabled, and a show replayed from the guide, with those buttons enabled. The EPG
 * fragment reports a chosen show through onStreamUrlReady, which moves the positions and starts
 * playback on the main thread. Guide data is refreshed by timers posted on a main-looper Handler,
 * and confirmation dialogs gate leaving replay or the app.
 */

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
    private fun createMediaSource(link: String) {
        urlType = URLType.HLS
        urlType.url = link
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
        val epgFragment: EpgFragment? = supportFragmentManager.findFragmentByTag("First") as? EpgFragment
        if (epgFragment != null) {
            transaction.hide(epgFragment)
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
    override fun onStreamUrlReady(url: String, currentChanId: Int, currentProgId: Long, liveShow: Boolean) {
        if (isNetworkConnected(this)) {
            currentShowProgId = currentProgId
            // The old position is saved before being overwritten so the previous-channel key can
            // return to it. indexOfFirst gives -1 when no channel matches currentChanId.
            previousChannelPosition = currentChannelPosition
            currentChannelPosition = channelList.indexOfFirst { it.channelId == currentChanId }
            // Flag changes, button states and playback are posted to the main thread because the
            // callback may arrive from elsewhere and these touch the player and views.
            Handler(Looper.getMainLooper()).post {
                urlToBeLoaded = url
                isLive = liveShow
                if (isLive) disableMultipleControllerButtons() else enableMultipleControllerButtons()
                startChannel(url)
            }
        } else {
            toastWith("Няма интернет връзка.")
        }
    }
    // Schedules the next EPG refresh at the earliest end of a currently running show
    internal fun scheduleNextEpgLoad() {
        // Adapter refresh goes through runOnUiThread because this method also schedules timers and
        // may be called off the UI thread.
        runOnUiThread {
            channelAdapter?.updateData()
        }
        val epgDate = Utils.getCurrentDateStr()
        val now = Utils.getNowSecs()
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
        AppGlobals.isCatalogItemFragmentOpened = false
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
        updateNumberPicker(numberPickerBuilder.toString(), View.INVISIBLE)
        isNumberPickerVisible = false
        isNumberPickerForced = false
        numberPickerBuilder.clear()
    }
    fun showProgressBar(show: Boolean) {
        val pb = findViewById<ProgressBar>(R.id.progressBarGl)
        pb.visibility = if (show) View.VISIBLE else View.INVISIBLE
    }
    private fun openAlertDialogBoxWith(message: String, onConfirm: () -> Unit) {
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
            onConfirm()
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
     * positive button runs onConfirm.
     */
    private fun openPinDialogBoxWith(message: String, onConfirm: () -> Unit) {
        // Inflate the custom dialog layout
        val customLayout = LayoutInflater.from(this).inflate(R.layout.custom_pin_alert_dialog, null)
        // Find views in the custom layout
        customLayout.findViewById<TextView>(R.id.alertDialogTitle).text = message
        // Build and show the AlertDialog
        val builder = AlertDialog.Builder(this).setView(customLayout)
        val alertDialog = builder.create()
        customLayout.findViewById<Button>(R.id.positiveButton).setOnClickListener {
            onConfirm()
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

/*
 * Runs a full-screen ExoPlayer TV screen and coordinates the overlays around it: channel and
 * category lists, EPG, ordering menus, a typed-number channel picker and a deactivation dialog.
 * Delayed work is timer driven: a 6-second restart of the live stream or the current playback, an
 * EPG reload scheduled in seconds, and a 2-second countdown that commits typed digits. Fields such
 * as currentChannelPosition, filterCategory, isLive and syncLoadTimeInMS are shared by these
 * paths. java.util.Timer callbacks run on a background thread, so player work is posted back with
 * runOnUiThread.
 */

    /**
     * The isInitialized checks skip buttons whose views are not bound yet, because reading an
     * unset lateinit property throws.
     */
    private fun disableMultipleControllerButtons() {
        if (this::nextButton.isInitialized) {
            disableButton(nextButton)
        }
        if (this::fastForwardButton.isInitialized) {
            disableButton(fastForwardButton)
        }
        if (this::speedButton.isInitialized) {
            disableButton(speedButton)
        }
    }

    private fun enableButton(controllerButton: ImageButton) {
        controllerButton.isFocusable = true
        controllerButton.isClickable = true

        // SRC_IN keeps the icon's alpha shape and paints every visible pixel white.
        controllerButton.drawable.setColorFilter(
            PorterDuffColorFilter(
                whiteColor,
                PorterDuff.Mode.SRC_IN
            )
        )
    }

    internal fun enableMultipleControllerButtons() {
        if (this::nextButton.isInitialized) {
            enableButton(nextButton)
        }
        if (this::fastForwardButton.isInitialized) {
            enableButton(fastForwardButton)
        }
        if (this::speedButton.isInitialized) {
            enableButton(speedButton)
        }
    }

    /**
     * Returns the player to full screen with no margins. In compact or lite mode it also restarts
     * playback: live rebuilds the default stream, otherwise the paused item resumes.
     */
    private fun stopSmallVideo() {
        if (getIsCompactChecked() || getIsLiteChecked()) {
            if (isLive) {
                prepareDefaultStream()
            } else {
                exoPlayer.play()
            }
        }

        val lp = exoPlayerView.layoutParams as ViewGroup.MarginLayoutParams
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT
        lp.bottomMargin = 0
        lp.leftMargin = 0
        exoPlayerView.layoutParams = lp
    }

    private fun startTimer() {

        // Cancels any pending task first, so only one delayed restart can exist.
        stopTimer()

        timerTask = object : TimerTask() {
            override fun run() {

                // Checked when the task fires, not when it is scheduled; an open EPG cancels the
                // restart.
                if (!isEpgOpened) {
                    runOnUiThread {
                        // The activity may have finished during the 6-second wait, so the player
                        // is not touched then.
                        if (!this@MainActivity.isFinishing && !this@MainActivity.isDestroyed) {
                            if (isLive) {
                                startChannel(AppGlobals.slink)
                            } else {
                                exoPlayer.prepare()
                                exoPlayer.playWhenReady = true
                                exoPlayer.play()
                            }
                        }
                    }
                } else {
                    stopTimer()
                }
            }
        }

        timer = Timer()
        // One-shot run after 6000 ms, with no repeat.
        timer?.schedule(timerTask, 6000)
    }

    private fun stopTimer() {
        timerTask?.cancel()
        // Both are cancelled and cleared, so the next startTimer begins from an empty state.
        timer?.cancel()
        timerTask = null
        timer = null
    }

    /**
     * delaySeconds = 30 schedules the reload after 30000 ms. Multiplying by 1000L makes
     * the delay a Long.
     */
    private fun startEpgTimer(delaySeconds: Int) {
        if (epgTimer != null) {
            stopEpgTimer()
        }
        val epgReloadTimer = Timer()
        epgReloadTimer.schedule(object : TimerTask() {
            override fun run() {

                // Runs on the Timer thread: the timer is cleared before the next EPG load is
                // scheduled.
                stopEpgTimer()
                scheduleNextEpgLoad()

            }
        }, delaySeconds * 1000L)
        epgTimer = epgReloadTimer
    }

    fun stopEpgTimer() {

        epgTimer?.cancel()
        epgTimer = null
    }


    /**
     * Hides the EPG and channel list first. With CountDownTimer(2000, 1000), onTick refreshes the
     * digits at the start and after about one second, and onFinish commits them at two seconds.
     */
    private fun startNumberPickerTimer() {
        closeEpgList()
        closeChannelList()
        numberPickerTimer?.cancel()
        numberPickerTimer = object : CountDownTimer(2000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                updateNumberPicker(numberPickerBuilder.toString(), View.VISIBLE)
            }

            override fun onFinish() {
                if (!isNumberPickerForced) {
                    startChannelWithNumbers()
                }
            }
        }.apply {
            start()
        }
    }

    private fun startChannelWithNumbers() {
        if (numberPickerBuilder.isEmpty()) return
        // The typed text is one-based: "12" becomes index 11.
        val channelTyped = (numberPickerBuilder.toString().toInt() - 1)

        // With lastChannel = 49, inputs 1 to 50 are accepted. "0" gives -1 and is ignored, but the
        // picker still closes.
        if (channelTyped in 0..lastChannel) {
            saveSyncTime()
            // Keeps the old position before overwriting it.
            previousChannelPosition = currentChannelPosition
            currentChannelPosition = channelTyped

            // The sync time is read right after saveSyncTime(). Zero goes live and disables next,
            // fast-forward and speed. Otherwise the show resumes at that offset.
            if (syncLoadTimeInMS == 0L) {
                isLive = true
                prepareDefaultStream()
                disableMultipleControllerButtons()
            } else {
                startSyncShow("$currentShowCurrentDate ${Utils.convertMillisecondsToText(syncLoadTimeInMS)}")
            }
        }
        // Runs for both valid and ignored input.
        hideNumberPicker()
    }

    private fun openCategories() {
        val inflater = layoutInflater
        val popupView = inflater.inflate(R.layout.categories, null)
        val categoryContainer = popupView.findViewById<LinearLayout>(R.id.categoryContainer)

        val popupWindow = PopupWindow(
            popupView,
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true
        )

        createCategoryTextViews(categoryContainer, popupWindow)

        popupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0)
    }

    private fun createCategoryTextViews(
        categoryContainer: LinearLayout,
        popupWindow: PopupWindow
    ) {
        // Clears earlier views so reopening the popup does not add duplicate entries.
        categoryContainer.removeAllViews()

        val categoryTextViews = ArrayList<TextView>()

        for ((index, category) in categories.withIndex()) {
            val textView = TextView(this).apply {
                id = View.generateViewId()
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                text = category
                textSize = 20f
                isFocusable = true
                isFocusableInTouchMode = true
                setTextColor(Color.WHITE)
                gravity = Gravity.CENTER
                setPadding(0, Utils.dpToPx(8), 0, Utils.dpToPx(8))
            }

            // The loop index becomes filterCategory when this entry is clicked.
            categoryClickLogicSetter(textView, index, popupWindow)

            categoryTextViews.add(textView)
            categoryContainer.addView(textView)
        }

        focusLogicSetter(categoryTextViews)

        for ((index, item) in categoryTextViews.withIndex()) {
            // Focus starts on the category that is already active.
            if (index == filterCategory) {
                item.requestFocus()
            }
        }
    }

    private fun categoryClickLogicSetter(
        textViewCategory: TextView?,
        category: Int,
        popupWindow: PopupWindow
    ) {
        // Closes the popup, stores the chosen category, flags a list reload, refreshes the EPG and
        // reopens the channel list.
        textViewCategory?.setOnClickListener {
            popupWindow.dismiss()

            filterCategory = category

            reloadListView = true
            reloadEPGFragment()
            openListView()
        }
    }

    /**
     * Offers two ways out: the first button saves the player position and closes the app; the
     * second turns off auto-login and logs out.
     */
    internal fun openDeactivatedDialog() {
        // Inflate the dialog layout
        val dialogView = layoutInflater.inflate(R.layout.dialog_deactivated, null)

        // Create the AlertDialog using AlertDialog.Builder
        val alertDialogBuilder = AlertDialog.Builder(this)
        alertDialogBuilder.setView(dialogView)

        // Find and set up your UI elements (e.g., buttons, TextView, etc.)
        val alertDialog = alertDialogBuilder.create()
        val deviceDeactivatedButton = dialogView.findViewById<Button>(R.id.deviceDeactivatedBtn)
        val deviceReloginButton = dialogView.findViewById<Button>(R.id.deviceReloginBtn)

        // Starts focus on the close button so a remote can act on it at once.
        deviceDeactivatedButton.requestFocus()

        deviceDeactivatedButton.setOnClickListener {
            // Dismiss the dialog
            alertDialog.dismiss()
            rememberPlayerPosition()
            closeApp()
        }

        deviceReloginButton.setOnClickListener {
            // Dismiss the dialog
            alertDialog.dismiss()
            AppGlobals.doesAutoLogin = false
            logout(false)
        }

        // Show the dialog
        alertDialog.show()
    }

    private fun openOrder() {
        val inflater = layoutInflater
        val popupView = inflater.inflate(R.layout.menu_order, null)

        val popupWindow = PopupWindow(
            popupView,
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true
        )

        val textViewAlpha = popupView.findViewById<TextView>(R.id.textViewAlpha)
        val textViewReorderChannels = popupView.findViewById<TextView>(R.id.textViewReorderChannels)

        textViewAlpha.text =
            if (!isDefaultOrder) "✔ По азбучен ред" else "☐ По азбучен ред"

        val orderTextViews = mutableListOf(textViewAlpha, textViewReorderChannels)

        focusLogicSetter(orderTextViews)

        textViewAlpha.setOnClickListener {

            popupWindow.dismiss()

            closeChannelList()
            // The adapter receives the value of isDefaultOrder from before the toggle, and the list
            // scrolls back to the top.
            channelAdapter?.toggleOrder(isDefaultOrder)
            channelListView.setSelection(0)
            // Flipped only after the adapter has used the old value.
            isDefaultOrder = !isDefaultOrder

            if (!isChannelListOpen) {
                openListView()
            }

            popupWindow.dismiss()
        }

        textViewReorderChannels.setOnClickListener {

            popupWindow.dismiss()

            // Reordering works on the unfiltered list. A nonzero filter is reset to 0, channels
            // are reloaded, and the adapter is refreshed before the ordering fragment opens in the
            // callback.
            if (filterCategory != 0) {
                filterCategory = 0
                getChannels {
                    channelAdapter?.updateData()
                    openOrderingFragment()
                }
            } else {
                openOrderingFragment()
            }
        }

        // The alphabetical entry gets focus before the popup is shown.
        orderTextViews[0].requestFocus()
        popupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0)
    }

    private fun attachAutoStartService(doAttach: Boolean) {

        val serviceIntent = Intent(this, ScreenMonitorService::class.java)

        if (doAttach) {
            // From API 26 on, startForegroundService is used; on older versions the plain
            // startService call is used.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(serviceIntent)
            } else {
                startService(serviceIntent)
            }
        } else {
            stopService(serviceIntent)
        }

    }

/*
 * Builds the main screen's settings popup, the dialog for skip amounts, and the channel reordering
 * screen. Each settings row is a TextView whose text starts with a ✔ or ☐ mark. Tapping a row
 * flips a value in prefs, redraws the row and, for some rows, applies the change at once. The
 * skip-amount dialog saves its picker positions and the derived millisecond amounts to the
 * "controllerPrefs" store. It also copies the amounts into this activity's fields so they take
 * effect immediately.
 */

    // -----< SETTINGS >-----
    private fun openSettings() {
        // Plain TextViews act as checkboxes here: the state lives only in this text prefix,
        // rebuilt from the pref value on every toggle.
        fun checkLabel(label: String, checked: Boolean): String {
            with(StringBuilder()) {
                if(checked) append("✔ ") else append("☐ ")
                append(label)
                return toString()
            }
        }

        // Inflate the menu layout
        val inflater = layoutInflater
        // Inflated with no parent, so the PopupWindow's WRAP_CONTENT arguments decide the size.
        val popupView = inflater.inflate(R.layout.menu_settings, null)

        // Create the PopupWindow
        val popupWindow = PopupWindow(popupView, WRAP_CONTENT, WRAP_CONTENT, true)

        // Set up checkboxes
        val checkBoxSync: TextView = popupView.findViewById(R.id.checkBoxSync)
        val textViewChangePIN: TextView = popupView.findViewById(R.id.textViewChangePIN)
        val checkBoxUsePin: TextView = popupView.findViewById(R.id.checkBoxUsePin)
        val checkBoxEpgList: TextView = popupView.findViewById(R.id.checkBoxEpgList)
        val checkBoxSaveProgress: TextView = popupView.findViewById(R.id.checkBoxSaveProgress)
        val checkBoxCompactEPG: TextView = popupView.findViewById(R.id.checkBoxCompactEPG)
        val checkBoxLiteEPG: TextView = popupView.findViewById(R.id.checkBoxLiteEPG)
        val checkBoxAutoStart: TextView = popupView.findViewById(R.id.checkBoxAutoStart)
        val checkBoxClock: TextView = popupView.findViewById(R.id.checkBoxClock)
        val textViewMoveAmount: TextView = popupView.findViewById(R.id.textViewMoveAmount)
        val textViewLogout: TextView = popupView.findViewById(R.id.textViewLogout)
        // TextViews are put in a List for the focus navigation
        val settingsTextViews: MutableList<TextView> = mutableListOf(checkBoxSync, textViewChangePIN, checkBoxUsePin, checkBoxEpgList, checkBoxSaveProgress, checkBoxCompactEPG, checkBoxLiteEPG, checkBoxClock,  textViewMoveAmount, textViewLogout)


        // (*) show the auto-start checkbox ONLY on large screens
        if(getIsLargeScreen()) { // enable autostart group in settings

            // The list holds ten rows, and textViewMoveAmount sits at index 8. Inserting here puts
            // autostart right after the clock row, and the rows after it shift down by one.
            settingsTextViews.add(8, checkBoxAutoStart) // add autostart to settings textViews

            checkBoxAutoStart.text = checkLabel("Автоматично стартиране", prefs.autostart) // reset checkbox

            // assign on click listener
            checkBoxAutoStart.setOnClickListener {
                // The pref is flipped before the label is redrawn, so the label always shows the
                // stored value.
                prefs.autostart = !prefs.autostart

                checkBoxAutoStart.text = checkLabel("Автоматично стартиране", prefs.autostart)

                if (prefs.autostart) {
                    try {
                        // On Android Q and later, if the overlay permission is missing, the system
                        // screen for this package opens. The autostart pref stays on whether or
                        // not the user grants it.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            if (!Settings.canDrawOverlays(this)) {
                                val overlays = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:bg.go.quatedex"))
                                startActivity(overlays)
                            }
                        }
                    } catch (e: Exception) {
                        // A failure is only logged, so attachAutoStartService below still runs.
                        Log.e("how_long", "[startSystemAlertWindowPermission] error:", e)
                    }
                }

                // This runs for both states, so the service is attached or detached to match the
                // new value.
                attachAutoStartService(prefs.autostart)
            }

        } else { checkBoxAutoStart.visibility = View.GONE } // HIDE autostart group in settings




        // Set initial check state
        checkBoxCompactEPG.text = checkLabel(label = "Компактно ЕПГ",  checked = prefs.compactEpg)
        // init compact EPG listener
        checkBoxCompactEPG.setOnClickListener {
            // Any manual toggle clears this flag, whichever way compactEpg goes.
            prefs.compactEpgIsDefault = false
            prefs.compactEpg = !prefs.compactEpg
            checkBoxCompactEPG.text = checkLabel(label = "Компактно ЕПГ", checked = prefs.compactEpg)


            // The safe cast yields null if no fragment has tag "First" or it is not an
            // EpgFragment; then only the pref changes.
            val currentFragment = supportFragmentManager.findFragmentByTag("First") as? EpgFragment
            currentFragment?.updateLayout(prefs.compactEpg)
        }





        checkBoxLiteEPG.text = checkLabel(label = "Олекотено ЕПГ",  checked = prefs.liteEpg)
        checkBoxLiteEPG.setOnClickListener {

            // Only the pref and label change; nothing is refreshed live.
            prefs.liteEpg = !prefs.liteEpg
            checkBoxLiteEPG.text = checkLabel(label = "Олекотено ЕПГ", checked = prefs.liteEpg)

        }


        checkBoxUsePin.text = checkLabel(label = "Използване на ПИН", checked = prefs.usePin)
        checkBoxUsePin.setOnClickListener {
            // turning PIN off requires the current PIN
            if (prefs.usePin) {
                // Runs the PIN check. The callback turns the PIN off only when isShowUnlocked is
                // true. It then resets the flag to false so the same unlock cannot be reused.
                showPin(false, false) {
                    if(isShowUnlocked) { // only if input is right
                        prefs.usePin = false
                        checkBoxUsePin.text = checkLabel(label = "Използване на ПИН", checked = false)
                        isShowUnlocked = false
                    }
                }
            } else {
                // Turning the PIN on needs no confirmation.
                prefs.usePin = true
                checkBoxUsePin.text = checkLabel(label = "Използване на ПИН", checked = true)
            }
        }


        // init EPG list listener
        checkBoxEpgList.text = checkLabel("Използване на ЕПГ лист", prefs.epgList)
        checkBoxEpgList.setOnClickListener {
            prefs.epgList = !prefs.epgList
            checkBoxEpgList.text = checkLabel("Използване на ЕПГ лист", prefs.epgList)
        }

        checkBoxClock.text = checkLabel("Показване на часовник", prefs.clock)
        checkBoxClock.setOnClickListener {
            prefs.clock = !prefs.clock
            checkBoxClock.text = checkLabel("Показване на часовник", prefs.clock)
            // When the clock is turned off, clockView is hidden. It is lateinit, so it must
            // already be assigned, or Kotlin throws UninitializedPropertyAccessException.
            if (prefs.clock) {
                startClock()
            } else {
                stopClock()
                clockView.visibility = View.GONE
            }
        }


        // init save progress listener
        checkBoxSaveProgress.text = checkLabel(label = "Помнене при рестарт", checked = prefs.saveProgress)
        // The save-progress and sync rows below are plain toggles with no live side effect.
        checkBoxSaveProgress.setOnClickListener {
            prefs.saveProgress = !prefs.saveProgress
            checkBoxSaveProgress.text = checkLabel(label = "Помнене при рестарт", checked = prefs.saveProgress)
        }

        // init sync listener
        checkBoxSync.text = checkLabel(label = "Синхронизирани записи", checked = prefs.syncRecordings)
        checkBoxSync.setOnClickListener {
            prefs.syncRecordings = !prefs.syncRecordings
            checkBoxSync.text = checkLabel(label = "Синхронизирани записи", checked = prefs.syncRecordings)
        }

        textViewChangePIN.setOnClickListener {
            // The popup closes before the PIN dialog opens, so the two never share the screen.
            popupWindow.dismiss()

            // Only an exact stored value of "000000" takes the new-PIN path.
            if (getPin() == "000000") {
                // default PIN: set a new one without confirming the old one
                showPin(isNew = true, isChangeRequested = true) {

                }
            } else {
                // confirm the current PIN first
                showPin(isNew = false, isChangeRequested = true) {

                }
            }
        }

        // controller move amount listener
        textViewMoveAmount.setOnClickListener {
            popupWindow.dismiss()
            // The popup closes first, and the skip-amount dialog replaces it.
            showControllerSettings()
        }

        // logout listener
        textViewLogout.setOnClickListener {
            popupWindow.dismiss()
            logout(true)
            // Logs out, then ends this activity.
            finish()
        }

        // set focus logic for all views in the list
        focusLogicSetter(settingsTextViews)

        // The list is never empty, so first() cannot throw; focus starts on the sync row.
        settingsTextViews.first().requestFocus()

        // Show the popup window
        popupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0)
    }

    /**
     * Reads the "pin" key from the "pinPrefs" store and returns "" when the key is absent.
     */
    fun getPin(): String {
        return getSharedPreferences("pinPrefs", Context.MODE_PRIVATE)
                .getString("pin", "").toString()
    }

    /**
     * The up and down targets are set each time a row gains focus, so they always follow the
     * current list order. Example with 11 rows: down from index 10 goes to index 0, and up from
     * index 0 goes to index 10. This relies on every row having a distinct view id.
     */
    private fun focusLogicSetter(textViews: List<TextView>) {
        // highlight the focused item and wrap focus navigation around the list
        val color = ContextCompat.getColor(this, R.color.coolOrange)
        textViews.forEachIndexed { index, view ->
            view.setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    view.setBackgroundColor(color)

                    if(index == textViews.size - 1) { view.nextFocusDownId = textViews[0].id } else { view.nextFocusDownId = textViews[index + 1].id }
                    if(index == 0) { view.nextFocusUpId = textViews[textViews.size - 1].id } else { view.nextFocusUpId = textViews[index - 1].id }
                }
                else view.setBackgroundColor(Color.TRANSPARENT)
            }
        }
    }


    // controller and slider move amount dialog
    private fun showControllerSettings() {
        val dialogBuilder = AlertDialog.Builder(this@MainActivity)

        // Layout for the dialog
        val inflater = LayoutInflater.from(this@MainActivity)
        // The dialog view holds four pickers: minutes and 5-second steps, for both the controller
        // and the slider.
        val customLayout = inflater.inflate(R.layout.custom_controller_settings_dialog, null)

        // Pickers from the custom layout
        val controllerMinutesPicker = customLayout.findViewById<NumberPicker>(R.id.controllerMinutesPicker)
        val sliderMinutesPicker = customLayout.findViewById<NumberPicker>(R.id.sliderMinutesPicker)
        val controllerSecondsPicker = customLayout.findViewById<NumberPicker>(R.id.controllerSecondsPicker)
        val sliderSecondsPicker = customLayout.findViewById<NumberPicker>(R.id.sliderSecondsPicker)

        // controller minutes
        controllerMinutesPicker.apply {
            minValue = 0
            // The controller skip can reach 59 min 55 s.
            maxValue = 59 // Set max value for minutes
            wrapSelectorWheel = true // Wrap around the values
        }

        // slider minutes
        sliderMinutesPicker.apply {
            minValue = 0
            // The slider skip can reach 9 min 55 s.
            maxValue =   9// Set max value for minutes
            wrapSelectorWheel = true // Wrap around the values
        }




        // Restores the saved picker positions. The defaults (5 min and 0 min) match the initial
        // values of the amount fields.
        controllerMinutesPicker.value = getSharedPreferences("controllerPrefs", Context.MODE_PRIVATE).getInt("controllerMoveAmountMinutes",5)
        sliderMinutesPicker.value     = getSharedPreferences("controllerPrefs", Context.MODE_PRIVATE).getInt("sliderMoveAmountMinutes", 0)


        val displayedValuesPer5 = Array(12) { i -> "%02d".format(i * 5) }         // [00,05,10,15,20,25,30,35,40,45,50,55]
        // The seconds pickers show labels, so their values are indices 0–11, not seconds.
        controllerSecondsPicker.displayedValues = displayedValuesPer5
        sliderSecondsPicker.displayedValues     = displayedValuesPer5


        controllerSecondsPicker.apply {
            minValue = 0
            // This gives a maxValue of 11, so every picker value indexes a label.
            maxValue = controllerSecondsPicker.displayedValues.size - 1
            wrapSelectorWheel = true
        }
        sliderSecondsPicker.apply {
            minValue = 0
            maxValue = sliderSecondsPicker.displayedValues.size - 1
            wrapSelectorWheel = true
        }


        // Set the formatter to display zero-padded values
        val formatterPer5 = NumberPicker.Formatter { value ->
            displayedValuesPer5[value]
        }
        controllerSecondsPicker.setFormatter(formatterPer5)
        sliderSecondsPicker.setFormatter(formatterPer5)



        // These are stored as indices. The slider default of 6 shows "30".
        controllerSecondsPicker.value = getSharedPreferences("controllerPrefs", Context.MODE_PRIVATE).getInt("controllerMoveAmountSeconds",0)
        sliderSecondsPicker.value     = getSharedPreferences("controllerPrefs", Context.MODE_PRIVATE).getInt("sliderMoveAmountSeconds",6)




        // The custom layout has its own save button, so the builder gets no positive or negative
        // buttons.
        dialogBuilder.setView(customLayout)
        val controllerSettingsDialog = dialogBuilder.create()





        // Save Button Action
        customLayout.findViewById<Button>(R.id.saveButton).setOnClickListener {
            // Example: 5 minutes gives 5 × 60 × 1000 = 300000 ms. The largest sum, 3595000 ms,
            // fits easily in an Int.
            val controllerSelectedMinutes = controllerMinutesPicker.value * 60 * 1000
            // The index is scaled back to seconds. Example: index 6 gives 6 × 5 × 1000 = 30000 ms.
            val controllerSelectedSeconds = controllerSecondsPicker.value * 5 * 1000

            val controllerSelectedTime = controllerSelectedMinutes + controllerSelectedSeconds



            val sliderSelectedMinutes = sliderMinutesPicker.value * 60 * 1000
            val sliderSelectedSeconds = sliderSecondsPicker.value * 5 * 1000

            val sliderSelectedTime = sliderSelectedMinutes + sliderSelectedSeconds



            // The millisecond totals and the raw picker positions are saved together. The
            // positions let the dialog reopen where it was left. apply() writes in the background.
            getSharedPreferences("controllerPrefs", Context.MODE_PRIVATE)
                .edit()
                .putLong("controllerMoveAmount", controllerSelectedTime.toLong())
                .putLong("sliderMoveAmount", sliderSelectedTime.toLong())
                .putInt("controllerMoveAmountMinutes", controllerMinutesPicker.value)
                .putInt("controllerMoveAmountSeconds", controllerSecondsPicker.value)
                .putInt("sliderMoveAmountMinutes",     sliderMinutesPicker.value)
                .putInt("sliderMoveAmountSeconds",     sliderSecondsPicker.value)
                .apply()



            // The in-memory fields are updated too, so the new amounts are used without rereading
            // prefs.
            controllerMoveAmount = controllerSelectedTime.toLong()
            sliderMoveAmount     = sliderSelectedTime.toLong()

            controllerSettingsDialog.dismiss()
        }

        // Dialog at the top
        val layoutParams = WindowManager.LayoutParams()
        // Starts from the dialog window's current attributes and changes only the gravity.
        layoutParams.copyFrom(controllerSettingsDialog.window?.attributes)
        layoutParams.gravity = Gravity.TOP
        // Attributes are set before show(), so the dialog first appears at the top.
        controllerSettingsDialog.window?.attributes = layoutParams


        controllerSettingsDialog.show()
    }

    // ----------------------------------------------------------------------------------------------------------------

    internal fun openOrderingFragment() {
        if (isChannelListOpen) {
            // The channel list is closed so it does not stay open behind the ordering screen.
            closeChannelList()
        }

        // Passes false to the adapter's order toggle before reordering starts.
        channelAdapter?.toggleOrder(false)
        isDefaultOrder = true

        val orderFragment = OrderFragment()
        // Registers this activity as the listener that OrderFragment calls when it is closed.
        orderFragment.fragmentClosedListener = this
        AppGlobals.isOrderFragmentOpened = true
        toastWith(message = "пренареждане на канали")

        // The fragment is built only inside the callback, after getChannels has filled
        // channelList.
        getChannels {
            val channelIds = OrderedChannelIds(channelList)
            // If no data results, no fragment is added.
            if (channelIds.isNotEmpty()) {
                addFragmentToStack(R.id.fragment_container, orderFragment, OrderFragment::class.java.simpleName)
                val bundle = Bundle()
                // The bundle carries the data and the large-screen flag, so the fragment can read
                // them from its arguments.
                bundle.putSerializable("dataTOD", channelIds)
                bundle.putBoolean("isLarge", getIsLargeScreen())
                orderFragment.arguments = bundle
            }
        }
    }

/*
 * Runs a TV player screen. It moves between channels with wrapping up/down navigation, fetches
 * stream URLs for live, previous or time-synced shows through Utils.getURL, and passes them to
 * checkAndPlay. It also shows a six-digit PIN dialog anchored to the top of the screen. Channel
 * changes and the fetch coroutines share currentChannelPosition, isLive, isPinNeeded and
 * isRequestInProgress, and after every fetch isLive and isPinNeeded are refreshed from AppGlobals.
 * The lifecycle methods start and stop the clock and reminder checker, release the player on
 * pause, and cancel every handler and timer on destroy.
 */

    internal fun showPin(isNew: Boolean, isChangeRequested: Boolean, onPinSuccess: () -> Unit) {
        // Inflate the custom layout for the dialog
        val inflater = LayoutInflater.from(this)
        // Inflated without a parent because the dialog takes the view through setView.
        val dialogView = inflater.inflate(R.layout.custom_pin_dialog, null)

        // Find the views
        val pinDialogTitle = dialogView.findViewById<TextView>(R.id.pinDialogTitle)
        // Receives the typed digits; PinFieldsWatcher spreads them over the six boxes below.
        val pinEditText = dialogView.findViewById<EditText>(R.id.pinEditText)

        // Change to "New PIN:" if isNew is true, to "Old PIN:" if isChangeRequested is true
        pinDialogTitle.text = when {
            isNew -> "Въведете нов ПИН:"
            isChangeRequested -> "Въведете стар ПИН:"
            else -> "Въведете ПИН:"
        }

        val digit1 = dialogView.findViewById<EditText>(R.id.digit1)
        val digit2 = dialogView.findViewById<EditText>(R.id.digit2)
        val digit3 = dialogView.findViewById<EditText>(R.id.digit3)
        val digit4 = dialogView.findViewById<EditText>(R.id.digit4)
        val digit5 = dialogView.findViewById<EditText>(R.id.digit5)
        val digit6 = dialogView.findViewById<EditText>(R.id.digit6)

        // List order is digit order, and the last box carries the submit watcher.
        val editTexts = mutableListOf(digit1, digit2, digit3, digit4, digit5, digit6)

        // Attach TextWatcher to enforce input restrictions and move focus
        pinEditText.addTextChangedListener(PinFieldsWatcher(editTexts))

        // Create the dialog
        val pinDialog = AlertDialog.Builder(this)
            .setView(dialogView) // Use the custom layout
            .create()

        pinEditText.requestFocus() // Set focus on the EditText when the dialog is shown

        // Set a key listener to intercept key events
        pinDialog.setOnKeyListener { _, keyCode, _ ->
            when (keyCode) {
                // Channel and D-pad up/down keys close the dialog so zapping is never blocked by
                // it; returning true keeps the key from reaching anything else.
                KeyEvent.KEYCODE_DPAD_UP,
                KeyEvent.KEYCODE_DPAD_DOWN,
                KeyEvent.KEYCODE_CHANNEL_UP,
                KeyEvent.KEYCODE_CHANNEL_DOWN -> {
                    pinDialog.dismiss() // Dismiss the dialog when these keys are pressed
                    true // Consume the event
                }

                else -> false // Allow other keys to be handled normally
            }
        }

        // Submit the PIN when the last digit is filled
        editTexts.last().addTextChangedListener(
            PinCheckWatcher(
                editTexts, isNew, this, pinEditText, onPinSuccess, pinDialog, isChangeRequested
            )
        )

        // Set the dialog to TOP using WindowManager
        val layoutParams = WindowManager.LayoutParams().apply {
            // Copying the existing window attributes first means only the gravity changes.
            copyFrom(pinDialog.window?.attributes)

            // Set gravity to TOP
            gravity = Gravity.TOP
        }

        // Apply the layout parameters to the dialog's window
        pinDialog.window?.attributes = layoutParams

        pinDialog.show() // Show the dialog
    }

    // Clears the PIN fields
    internal fun clearPinFields(editTexts: List<EditText>, pinEditText: EditText) {
        // Posted: PinCheckWatcher calls this from inside a text change, and emptying the fields
        // there leaves the fields' password spans past the end of the text.
        pinEditText.post {
        // Clear text for each EditText
        editTexts.forEach { editText ->
            editText.text.clear()
        }
        // The hidden input field is cleared too, so the next entry starts empty instead of
        // appending to old digits.
        pinEditText.text.clear()
        }
    }

    /**
     * Picks one of three outcomes for an up/down key: open the controller, jump to the same time
     * on the next channel, or switch to its live stream.
     */
    private fun changeChannel(direction: String) {
        // While the catalog position is remembered, zap keys only open the controller and the
        // channel stays the same.
        if (AppGlobals.rememberCatalogPosition) {
            openController()
            return
        }

        // Runs before the check below, which reads syncLoadTimeInMS.
        saveSyncTime()

        if (getIsSyncChecked() && syncLoadTimeInMS != 0L) {
            adjustChannelPosition(direction)
            // The request string is the current show date, a space, and the time text from
            // Utils.convertMillisecondsToText.
            startSyncShow(currentShowCurrentDate + " " + Utils.convertMillisecondsToText(syncLoadTimeInMS))
            return
        } else {
            // On a non-live show, a key that did not come from the controller opens the controller
            // instead of leaving the show.
            if (!isLive && !isUpOrDownFromController ) {
                openController()
            } else {
                isLive = true // Dont remove that line
                adjustChannelPosition(direction)
                prepareDefaultStream()
                disableMultipleControllerButtons()
            }
        }
    }


    /**
     * Example with lastChannel 9: up from 9 gives 0, and down from 0 gives 9. Any other direction
     * string leaves the position unchanged but still overwrites previousChannelPosition.
     */
    private fun adjustChannelPosition(direction: String) {
        previousChannelPosition = currentChannelPosition
        if (direction == "up") {
            // Using >= also resets a position that is beyond lastChannel back to 0.
            if (currentChannelPosition >= lastChannel) {
                currentChannelPosition = 0
            } else {
                currentChannelPosition++
            }
        } else if (direction == "down") {
            if (currentChannelPosition == 0) {
                currentChannelPosition = lastChannel
            } else{
                currentChannelPosition--
            }
        }

    }


    override fun onStart() {
        super.onStart()
        attachAutoStartService(getIsAutostartChecked())
    }

    override fun onResume() {
        super.onResume()
        // Applied on every resume so the player is fullscreen each time it comes back to the
        // foreground.
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)

        // The lateinit guard skips this until the runnable exists, and removing before posting
        // keeps only one clock loop running.
        if (::clockRunnable.isInitialized && getIsClockChecked()) {
            clockHandler.removeCallbacks(clockRunnable)
            clockHandler.post(clockRunnable)
        }
        startReminderChecker()
    }

    override fun onPause() {
        super.onPause()
        // The position is saved while the player is still held, before it is released.
        rememberPlayerPosition()
        if (::exoPlayer.isInitialized) {
            releasePlayer()
        }
        stopClock()
        stopReminderChecker()
    }

    override fun onStop() {
        super.onStop()
        // closeApp runs whenever the activity stops, not only when it is destroyed.
        closeApp()
    }

    override fun onDestroy() {
        super.onDestroy()
        // A null token removes every pending runnable and message from each handler, so none runs
        // after destruction.
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        handlerToCloseTopBar.removeCallbacksAndMessages(null)
        handlerForMidnight.removeCallbacksAndMessages(null)
        handlerForGetEpgUrl.removeCallbacksAndMessages(null)
        reminderHandler.removeCallbacksAndMessages(null)
        clockHandler.removeCallbacksAndMessages(null)
        fragmentHandler.removeCallbacksAndMessages(null)

        // Every timer that may be running is cancelled, and any of them may still be null.
        timer?.cancel()
        epgTimer?.cancel()
        numberPickerTimer?.cancel()
        untilMidnight?.cancel()
    }


    private fun startSyncShow(syncDateTime: String) {
        isRequestInProgress = true
        // The fetch runs in a coroutine bound to the activity lifecycle, so destroying the
        // activity cancels it.
        lifecycleScope.launch(Dispatchers.Main) {
            // calls the function to get the url of current show
            val progUrl = Utils.getURL(channelList[currentChannelPosition].channelId, 0L, true, isCurrentShow(syncLoadTimeInMS), false, false, false, syncDateTime)
            //whether the show is live
            isLive = AppGlobals.isLiveShow
            // Both flags are taken from AppGlobals after getURL and before checkAndPlay reads
            // isLive.
            isPinNeeded = AppGlobals.isPinNeeded
            //start the show
            checkAndPlay(progUrl, isLive)
        }
        // The controller buttons are set from isLive as it stands when this line runs.
        if (isLive) {
            disableMultipleControllerButtons()
        } else {
            enableMultipleControllerButtons()
        }
    }

    /**
     * True only when the show date is today and the given time is later than the channel start
     * time, after that time text is converted by Utils.timeStringToMilliseconds.
     */
    internal fun isCurrentShow(timeInMilliseconds: Long) =
        if (currentShowCurrentDate == "") false else (isToday(currentShowCurrentDate) && timeInMilliseconds > Utils.timeStringToMilliseconds(
            channelList[currentChannelPosition].channelStartTime
        ))

    fun isToday(dateString: String): Boolean {
        return try {
            // Define the formatter for the date in the string
            val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd")

            // Parse the string to a LocalDate object
            val parsedDate = LocalDate.parse(dateString, formatter)

            // Get today's date
            val today = LocalDate.now()

            // Check if the parsed date is the same as today's date
            parsedDate == today
        } catch (e: Exception) {
            // An unparsable or wrongly formatted date counts as not today.
            false
        }
    }

    // To start previous shows
    private fun startPreviousShow(focusPreviousButton: Boolean) {
        // if the current show is live
        if (isLive) {
            // The live branch asks for the previous show with prog id 0 and the fifth flag set.
            isRequestInProgress = true
            lifecycleScope.launch(Dispatchers.Main) {
                // calls the function to get the url of the previous show
                val progUrl = Utils.getURL(channelList[currentChannelPosition].channelId, 0L, true, false, true, false, false, "")
                //whether the show is live
                isLive = AppGlobals.isLiveShow
                isPinNeeded = AppGlobals.isPinNeeded
                //start the show
                checkAndPlay(progUrl, isLive)
                // Cleared once playback has been started; then the player's own controller is
                // hidden and the custom controller is opened so a button can take focus.
                isRequestInProgress = false
                exoPlayerView.useController = false
                exoPlayerView.hideController()
                openController()

                // The previous button gets focus when the call came from hiding the previous view;
                // otherwise the rewind button does.
                val viewToFocus = if (focusPreviousButton) previousButton else rewindButton
                viewToFocus.requestFocus()
            }
        } else { // if the show is not live
            // The non-live branch sends the current show's prog id and sets the sixth flag
            // instead, so the show before the one being watched is requested.
            isRequestInProgress = true
            lifecycleScope.launch(Dispatchers.Main) {
                // calls the function to get the url of the previous show
                val progUrl = Utils.getURL(channelList[currentChannelPosition].channelId,currentShowProgId, true, false, false, true, false, "")
                //whether the show is live
                isLive = AppGlobals.isLiveShow
                isPinNeeded = AppGlobals.isPinNeeded
                //start the show
                checkAndPlay(progUrl, isLive)
                isRequestInProgress = false
                exoPlayerView.useController = false
                exoPlayerView.hideController()
                openController()

                // Same focus rule as in the live branch.
                val viewToFocus = if (focusPreviousButton) previousButton else rewindButton
                viewToFocus.requestFocus()
            }
        }
    }

/*
 * Picks a stream to play (live, a remembered show, or the next or previous show), fetches its URL
 * in a coroutine on the main dispatcher, and passes the result to checkAndPlay. checkAndPlay sets
 * the controller buttons and calls startChannel, which closes the overlays and stops the retry
 * timer. prepareStream then rebuilds the player and either plays at once or waits for the PIN
 * dialog. Shared fields such as currentChannelPosition, currentShowProgId, isLive and
 * isRequestInProgress carry state between these steps, so they must be set before the coroutine
 * that reads them runs. Seeking and speed changes act on the same ExoPlayer, and seeking mirrors
 * the position into timeBar.
 */

    // FORWARD for timeBar
    private fun fastForward() {
        val totalDuration: Long = exoPlayer.duration
        val timeBarPosition = exoPlayer.currentPosition
        // Live streams skip the ad-break lookup. Otherwise AdBreaks may return a target past an ad
        // range, and null means no such target.
        val adSkipTarget: Long? = if (isLive) {
            null
        } else {
            AdBreaks.skipTarget(timeBar.ranges, timeBarPosition)
        }
        // Without an ad target it steps by controllerMoveAmount. For example, position 60000
        // with a step of 30000 gives 90000, which is clamped to 80000 if that is the duration.
        val appliedTarget: Long = adSkipTarget ?: (controllerMoveAmount + timeBarPosition)
        val targetClamped: Long =
            if (appliedTarget > totalDuration) /* clamp to endTime*/ totalDuration else appliedTarget

        exoPlayer.seekTo(targetClamped)

        // Progress is read from currentPosition after the seek, so it reflects where the player
        // actually landed.
        val progress = (exoPlayer.currentPosition.toDouble() / getTotalDurationInMS() * timeBarMaxValue).toInt()
        timeBar.setProgress(progress)
    }

    // REWIND for timeBar
    private fun rewind() {
        val currentPosition = exoPlayer.currentPosition
        val targetPosition = currentPosition - controllerMoveAmount
        // Close to the start of the show: switch to the previous show instead of seeking
        if (currentPosition < 10000) {
            reachGoalTime = true
            focusOnRewindButton = true
            startPreviousShow(false)
        } else {
            exoPlayer.seekTo(targetPosition)

            val progress = (exoPlayer.currentPosition.toDouble() / getTotalDurationInMS() * timeBarMaxValue).toInt()
            timeBar.setProgress(progress)
        }
    }

    private fun resetSpeed() {
        // NORMAL is an index into PlaybackSpeed.gears; resumeSpeed applies it.
        speedGear = PlaybackSpeed.NORMAL
        resumeSpeed()
    }

    private fun prepareDefaultStream() {
        if (isNetworkConnected(this)) {
            disconnectChannelPosition = -1

            stopTimer()

            val sharedData = getSharedPreferences("rememberProgress", Context.MODE_PRIVATE)
            // A default of 0 means nothing was remembered, so the live stream starts.
            val showId = sharedData.getLong("rememberShowId", 0)

            if (showId == 0L) {
                startLiveShow()
            } else {
                startRememberedShow()
            }

        } else {
            toastWith("Няма интернет връзка.")
            // Example: online at channel 4, the first offline call saves 4. If the user then moves
            // to 6, the next offline call resets the position back to 4.
            if (disconnectChannelPosition == -1)
                disconnectChannelPosition = currentChannelPosition
            currentChannelPosition = disconnectChannelPosition
            startTimer()
        }
    }

    fun startLiveShow() {

        val channelId: Int =
            try {
                // On first launch the first channel is always used, whatever
                // currentChannelPosition holds.
                if (isFirstLaunch)
                    channelList[0].channelId
                else
                    channelList[currentChannelPosition].channelId
            } catch (e: IndexOutOfBoundsException) {
                getChannels {}

                toastWith("Грешка с листа с каналите")

                1
            }

        isRequestInProgress = true

        lifecycleScope.launch(Dispatchers.Main) {
            requestLiveShow(channelId)
        }
    }

    fun startRememberedShow() {

        isLive = false
        isRememberedShow = true

        //Start offline show from the remembered chanId, showId, showDate and seekTime
        val sharedData = getSharedPreferences("rememberProgress", Context.MODE_PRIVATE)
        val seekTime = sharedData.getLong("rememberTime", 0)
        // The default channel id 1 matches the fallback in startLiveShow.
        val channelId = sharedData.getInt("rememberChanId", 1)
        val showId = sharedData.getLong("rememberShowId", 0)
        val showDate = sharedData.getString("rememberShowDate", "")

        // Gives -1 when the remembered channel is not in channelList.
        currentChannelPosition = channelList.indexOfFirst { it.channelId == channelId }
        currentShowProgId = showId
        currentShowCurrentDate = showDate ?: ""
        isRequestInProgress = true

        lifecycleScope.launch(Dispatchers.Main) {
            requestRememberedShow(channelId, showId, seekTime)
        }
    }

    internal fun checkAndPlay(url: String, isLive: Boolean) {
        // "fail" is the failure result of the URL fetch; in that case nothing is played and only a
        // toast is shown.
        if (url != "fail") {
            if (isLive) {
                disableMultipleControllerButtons()
            } else {
                if (dontGetShowId) {
                    dontGetShowId = false
                } else {
                    // Takes the id of the first progData entry; a null anywhere in the chain, or
                    // an NPE, gives 0.
                    currentShowProgId = try {
                        AppGlobals.progData?.get(0)?.id?.toLong() ?: 0
                    } catch (e: NullPointerException) {
                        0
                    }
                }

                enableMultipleControllerButtons()
            }
            startChannel(url)
        } else
            toastWith("Грешка в услугата (№6)! Пробвайте пак по-късно!")
    }

    internal fun startChannel(channelLink: String) {
        if (isEpgOpened)
            closeEPG()

        if (timer != null)
            stopTimer()

        // Runs on the UI thread because the caller may not be on it; the top bar is drawn before
        // the stream is prepared.
        runOnUiThread {
            drawTopBar()
            showTopBar()

            prepareStream(channelLink)
        }

    }

    private fun prepareStream(channelLink: String) {
        currentShowUrl = channelLink

        // Ad breaks are loaded before the player is rebuilt, so the seek logic sees the ranges for
        // the new stream.
        loadAdBreaks()

        // The isInitialized checks guard list views that may not have been created yet.
        if (this::epgListView.isInitialized)
            closeEpgList()

        if (this::channelListView.isInitialized) {
            channelListView.setSelection(currentChannelPosition)
            closeChannelList()
        }

        //Set the streamUrl to the player
        releasePlayer()
        initPlayer()

        isPinNeeded = channelList[currentChannelPosition].needPin
        // For a locked channel with the PIN check on, no media is set here; it is set only inside
        // unlockShow's callback, and the toast branch leaves the player empty.
        if (isPinNeeded == 1 && getIsPinChecked()) {
            if (getPin() != "000000")
                openPinDialogBoxWith("Канал ${currentChannelPosition + 1} е заключен! Отключване?") {
                    unlockShow(channelLink)
                }

            else {
                runOnUiThread {
                    toastWith("Канал ${currentChannelPosition + 1} е заключен! Нямате зададен ПИН.")
                }
            }
        } else {
            setMediaToPlayer(channelLink)
            resumeSpeed()
        }
    }

    private fun unlockShow(link: String) {
        isShowUnlocked = false

        showPin(
            isNew = false,
            isChangeRequested = false,
        ) {
            if (isShowUnlocked) {
                setMediaToPlayer(link)
                resumeSpeed()
                isShowUnlocked = false
            }
        }
    }

    /**
     * When playback ended on live, it requests the current live stream. When the link contains
     * "cur", an ended show restarts from the beginning and a manual skip asks for the plain
     * current stream. In every other case it asks for the show after currentShowProgId.
     */
    private fun startNextShow(isStateEnded: Boolean) {
        isRequestInProgress = true

        val showProgId: Long
        val isCurrentShow: Boolean
        val isFromBeginning: Boolean
        val isNext: Boolean

        if (isStateEnded) {
            if (isLive) {
                showProgId = 0
                isCurrentShow = false
                isFromBeginning = false
                isNext = false
            } else {
                if (AppGlobals.slink.contains("cur")) {
                    showProgId = 0
                    isCurrentShow = true
                    isFromBeginning = true
                    isNext = false
                } else {
                    showProgId = currentShowProgId
                    isCurrentShow = true
                    isFromBeginning = false
                    isNext = true
                }
            }
        } else {
            if (AppGlobals.slink.contains("cur")) {
                showProgId = 0
                isCurrentShow = false
                isFromBeginning = false
                isNext = false
            } else {
                showProgId = currentShowProgId
                isCurrentShow = true
                isFromBeginning = false
                isNext = true
            }
        }

        lifecycleScope.launch(Dispatchers.Main) {
            // The channel id is read when the coroutine runs, so it uses the position current at
            // that moment.
            val channelId = channelList[currentChannelPosition].channelId
            //Get the show data
            val link = Utils.getURL(
                channelId,
                showProgId,
                isCurrentShow,
                isFromBeginning,
                false,
                false,
                isNext,
                ""
            )

            // The fetch may change the live and PIN state in AppGlobals, so both are read again
            // before checkAndPlay.
            isLive = AppGlobals.isLiveShow                // isLive could be changed
            isPinNeeded = AppGlobals.isPinNeeded          // isPinNeeded could be changed

            checkAndPlay(link, isLive)

            isRequestInProgress = false

            // The controller is hidden after every switch. A user-triggered skip then reopens it
            // with focus on the next button.
            exoPlayerView.useController = false
            exoPlayerView.hideController()

            if (!isStateEnded) {
                openController()
                nextButton.requestFocus()
            }
        }

    }

    // Speed

    private fun resumeSpeed() {
        // speedGear must be a valid index into PlaybackSpeed.gears; the button icon is updated to
        // match the applied speed.
        val speed = PlaybackSpeed.gears[speedGear]
        exoPlayer.playbackParameters = PlaybackParameters(speed.speed)
        speedButton.setImageResource(speed.icon)
    }

/*
 * Loads a channel list from a remote API, shows it in a ListView and plays streams through an
 * ExoPlayer. getChannels posts a JSON body with a token header and parses the returned "data"
 * array into Channel objects, keeping only those that match filterCategory. It then hands control
 * back on the UI thread through a callback and starts fetching channel details on an IO coroutine.
 * openListView, showPicked and onOrderFragmentClose set reloadListView so the next listing
 * refetches. initPlayer must build the player before setMediaToPlayer runs, and releasePlayer
 * clears isPlayerInitialized so a new player can be built.
 */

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
     * Each getter reads prefs on every call, so it reflects the stored value at that moment
     * rather than a cached copy.
     */
    fun getIsAutostartChecked(): Boolean {
        return prefs.autostart
    }

    fun getIsCompactChecked(): Boolean {
        return prefs.compactEpg
    }

    fun getIsLiteChecked(): Boolean {
        return prefs.liteEpg
    }

    fun getIsSyncChecked(): Boolean {
        return prefs.syncRecordings
    }

    fun getIsPinChecked(): Boolean {
        return prefs.usePin
    }

    fun getIsEpgListChecked(): Boolean {
        return prefs.epgList
    }

    fun getIsClockChecked(): Boolean {
        return prefs.clock
    }

    fun getIsSaveProgressChecked(): Boolean {
        return prefs.saveProgress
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
        val fragment = supportFragmentManager.findFragmentByTag("First") as? EpgFragment
        fragment?.updateLayout(getIsCompactChecked())
        if (fragment != null)
            supportFragmentManager
                .beginTransaction()
                .remove(fragment)
                .commit()
    }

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
                showPickedPlay(channelId, progId)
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
                    loadEpgAndSchedule()
                }
            }
        })
    }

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

/*
 * Hosts the player and opens the programme-guide and catalog screens. openEPG shows or creates the
 * guide fragment tagged "First". It then shrinks the player into a corner, or hides it for compact
 * and lite layouts, and calls compactFragment to apply the layout once the fragment can be found.
 * openCatalog picks a fetch by AppGlobals.lastSelectedCatalogTab. getCatalogMovies and getCatalog
 * post the same catal_get request with a type from getJSONForCatalog, parse the "data" array on
 * OkHttp's background thread, publish the list to AppGlobals, then switch to the UI thread to hide
 * the loader and run the callback.
 */

    /**
     * When offline it only shows a toast. When not live it hides the player controller. When live
     * it first closes the open EPG list and channel list so the guide does not open over them.
     */
    private fun openEPG() {
        if (isNetworkConnected(this)) {
            if (!isLive) {
                if (isExoPlayerControllerVisible()) {
                    exoPlayerView.useController = false
                }
            } else {
                if (epgListView.visibility == View.VISIBLE) {
                    closeEpgList()
                }
                if (isChannelListOpen) {
                    closeChannelList()
                }
            }
            // The start time is recorded only while no load time has been measured (epgLoadTime is
            // 0), so later openings do not restart the timing.
            if (AppGlobals.epgLoadTime == 0) {
                AppGlobals.epgLoadStartTime = System.currentTimeMillis()
            }
            isEpgOpened = true
            // The lookup uses the same tag that compactFragment searches for, and the callback is
            // pointed at this activity in both branches.
            var epgFragment = supportFragmentManager.findFragmentByTag("First") as? EpgFragment
            if (epgFragment != null) {
                epgFragment.callback = this
                supportFragmentManager.beginTransaction().show(epgFragment).commit()
                Log.w("how_long", "openEPG fragment exist")
                // Clearing didScrollToBestProgramme before requestRefresh lets the already
                // existing fragment repeat that step on this opening.
                epgFragment.didScrollToBestProgramme = false
                epgFragment.requestRefresh()
                epgFragment.updateLayout(getIsCompactChecked())
            } else {
                Log.w("how_long", "openEPG new fragment")
                epgFragment = EpgFragment()
                epgFragment.callback = this
                val fragmentTransaction = supportFragmentManager.beginTransaction()
                // commit() only schedules the transaction, so the new fragment cannot be found by
                // tag straight away; compactFragment polls for it instead of updateLayout being
                // called here.
                fragmentTransaction.add(R.id.fragment_container, epgFragment, "First").commit()
            }
            // These three steps run after either branch: the number picker is hidden, the player
            // is resized and the layout is scheduled.
            hideNumberPicker()
            startSmallVideo()
            compactFragment()
        } else {
            toastWith("Няма интернет връзка.")
        }
    }

    /**
     * Reports the measured guide load time together with the user and device ids. Nothing is done
     * with the result or with a failure.
     */
    private fun updateEpgLoad() {
        val jsonBody = JSONObject()
        jsonBody.put("epg_load", AppGlobals.epgLoadTime)
        jsonBody.put("user_id", AppGlobals.userID)
        jsonBody.put("dev_id", AppGlobals.devID)

        val requestBody = ApiClient.toJsonBody(jsonBody)
        val request = Request.Builder()
            .url("https://portal.example/api/?action=update_epg_load")
            .post(requestBody)
            .addHeader("Content-Type", "application/json")
            .addHeader("h", AppGlobals.token)
            .build()
        ApiClient.http.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
            }

            override fun onResponse(call: Call, response: Response) {
                // Closing the response releases its connection even though the body is never read.
                response.close()
            }
        })
    }

    /**
     * Places the player in the bottom-left corner with 12 dp margins. In full mode it is 220×124
     * dp, a ratio of about 1.77, close to 16:9.
     */
    private fun startSmallVideo() {
        val lp = exoPlayerView.layoutParams as ViewGroup.MarginLayoutParams
        lp.bottomMargin = Utils.dpToPx(12)
        lp.leftMargin = Utils.dpToPx(12)
        if (!getIsCompactChecked() && !getIsLiteChecked()) {
            lp.width = Utils.dpToPx(220)
            lp.height = Utils.dpToPx(124)
        } else {
            // Compact and lite layouts hide the small player and stop playback
            exoPlayer.pause()
            // A size of 0×0 takes the player out of the layout, and the pause above keeps playback
            // from continuing while it cannot be seen.
            lp.width = Utils.dpToPx(0)
            lp.height = Utils.dpToPx(0)
        }
        // Assigning layoutParams back is what requests a new layout; changing lp alone would not.
        exoPlayerView.layoutParams = lp
    }

    /**
     * The first check runs after 500 ms. While isChecking is true and the fragment is missing, the
     * runnable posts itself again every 500 ms. If isChecking is false at the first tick, nothing
     * happens.
     */
    fun compactFragment() {
        // Retries every 500 ms until the EPG fragment exists, then applies the compact layout once
        fragmentHandler.postDelayed(object : Runnable {
            override fun run() {
                val fragment = supportFragmentManager.findFragmentByTag("First") as? EpgFragment
                if (fragment != null && isChecking) {
                    fragment.updateLayout(getIsCompactChecked())
                    isChecking = false
                } else if (isChecking) {
                    fragmentHandler.postDelayed(this, 500L)
                    Log.d("myLog", "timer tick")
                }
            }
        }, 500L)
    }

    /**
     * Tab 0 loads movies, 1 series, 2 shows and 3 kids; any other value loads nothing. The catalog
     * fragment is shown from the callback, which also runs after a network failure but not after a
     * parse error.
     */
    private fun openCatalog() {
        when (AppGlobals.lastSelectedCatalogTab) {
            0 -> getCatalogMovies { showCatalogFragment() }
            1 -> getCatalog("series") { showCatalogFragment() }
            2 -> getCatalog("show") { showCatalogFragment() }
            3 -> getCatalog("kids") { showCatalogFragment() }
        }
    }


    fun getCatalogMovies(callbackfn: (() -> Unit)?) {
        Utils.showLoading(this)
        val request = Request.Builder()
            .url("https://portal.example/api/?action=catal_get")
            .post(ApiClient.toJsonBody(getJSONForCatalog("movie")))
            .addHeader("h", AppGlobals.token)
            .build()

        client.newCall(request).enqueue(object : Callback {
            // The callback still runs after a network error, so the catalog opens with whatever
            // list AppGlobals already holds.
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    Utils.hideLoading()
                    toastWith("Грешка в услугата (№11)! Каталог 'филми' не е зареден.")
                    callbackfn?.invoke()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                val dataArray: JSONArray
                try {
                    // A null body, invalid JSON or a missing "data" array all end here with the
                    // №12 toast and a return that skips callbackfn.
                    val jsonObj = JSONObject(response.body?.string()!!)
                    dataArray = jsonObj.getJSONArray("data")
                } catch (e: Exception) {
                    runOnUiThread {
                        Utils.hideLoading()
                        toastWith("Грешка в услугата (№12)! Каталог 'филми' не е зареден.")
                    }
                    return
                }

                // The formatters are created per response, so no SimpleDateFormat instance, which
                // is not thread-safe, is shared between calls.
                catalogMoviesList = ArrayList()
                // The Bulgarian locale makes the "d MMM" and "EEEE" forms use Bulgarian month and
                // weekday names. The "HH:mm" form turns a start of "... 21:30:00" into "21:30".
                val bgLocale = Locale("bg", "BG")
                val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", bgLocale)
                val dateYMDFormat = SimpleDateFormat("yyyy-MM-dd", bgLocale)
                val timeFormat = SimpleDateFormat("HH:mm", bgLocale)
                val dayMonthFormat = SimpleDateFormat("d MMM", bgLocale)
                val weekdayFormat = SimpleDateFormat("EEEE", bgLocale)

                for (i in 0 until dataArray.length()) {
                    val catalogObject = dataArray.getJSONObject(i)

                    val startText = catalogObject.getString("start")
                    val start: Date = dateFormat.parse(startText)
                    val startFormatted = timeFormat.format(start)

                    val stopText = catalogObject.getString("stop")
                    val stop: Date = dateFormat.parse(stopText)
                    val stopFormatted = timeFormat.format(stop)

                    // The day, short date and year-month-day forms are all taken from the start
                    // value; stop feeds only the end time.
                    val formattedDate = dayMonthFormat.format(start)
                    val formattedDateYMD = dateYMDFormat.format(start)
                    val formattedDay = weekdayFormat.format(start)

                    val channelId = catalogObject.getInt("channel_id")
                    catalogMoviesList.add(
                        CatalogMovies(
                            catalogObject.getString("title"),
                            catalogObject.getInt("id"),
                            formattedDay,
                            formattedDate,
                            startFormatted,
                            stopFormatted,
                            catalogObject.getString("description"),
                            channelId,
                            findChannelLogoBy(channelId),
                            formattedDateYMD,
                            )
                    )
                }

                // The list is published before the switch to the UI thread, so the callback can
                // read it from AppGlobals.
                AppGlobals.catalogMoviesList = catalogMoviesList

                runOnUiThread {
                    Utils.hideLoading()
                    callbackfn?.invoke()
                }
            }
        })
    }

    /**
     * Follows the same flow as getCatalogMovies for series, show and kids. typeInBG appears only
     * in the error toasts.
     */
    fun getCatalog(type: String, callbackfn: (() -> Unit)?) {
        Utils.showLoading(this)

        var typeInBG = ""
        when (type) {
            "series" -> typeInBG = "сериали"
            "show" -> typeInBG = "предавания"
            "kids" -> typeInBG = "детски"
        }

        val request = Request.Builder()
            .url("https://portal.example/api/?action=catal_get")
            .post(ApiClient.toJsonBody(getJSONForCatalog(type)))
            .addHeader("h", AppGlobals.token)
            .build()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    Utils.hideLoading()
                    toastWith("Грешка в услугата (№11)! Каталог '${typeInBG}' не е зареден.")
                    callbackfn?.invoke()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                val dataArray: JSONArray
                try {
                    val jsonObj = JSONObject(response.body?.string()!!)
                    dataArray = jsonObj.getJSONArray("data")
                } catch (e: Exception) {
                    runOnUiThread {
                        Utils.hideLoading()
                        toastWith("Грешка в услугата (№12)! Каталог '${typeInBG}' не е зареден.")
                    }
                    return
                }

                catalogList = ArrayList()

                for (i in 0 until dataArray.length()) {
                    val catalogObject = dataArray.getJSONObject(i)
                    // These entries read "chan_id" and "catal_id", where movie entries use
                    // "channel_id" and "id".
                    val channelId = catalogObject.getInt("chan_id")
                    catalogList.add(
                        Catalog(
                            catalogObject.getString("title"),
                            catalogObject.getInt("catal_id"),
                            findChannelLogoBy(channelId)
                        )
                    )
                }

                // The shared catalogList field is replaced on each call and stored under the key
                // for its type; any other type stores it nowhere.
                when (type) {
                    "series" -> AppGlobals.catalogSeriesList = catalogList
                    "show" -> AppGlobals.catalogShowsList = catalogList
                    "kids" -> AppGlobals.catalogKidsList = catalogList
                }

                runOnUiThread {
                    Utils.hideLoading()
                    callbackfn?.invoke()
                }
            }
        })
    }

    /**
     * Builds the request body shared by both catalog fetches: the user id, the device id and the
     * catalog type string.
     */
    private fun getJSONForCatalog(type: String): JSONObject {
        val jsonInfo = JSONObject()
        jsonInfo.put("user_id", AppGlobals.userID)
        jsonInfo.put("dev_id", AppGlobals.devID)
        jsonInfo.put("type", type)
        return jsonInfo
    }

/*
 * Runs a TV player screen: it plays channel streams or a tutorial video in ExoPlayer and shows a
 * top bar with the channel logo, number, current show and a clock. Opening the player controller
 * draws and shows the top bar. A main-thread handler then re-checks the bar every two seconds and
 * either refreshes it or hides it. Shared flags such as isLive, isTutorialPlaying and
 * isNumberPickerVisible decide which data the bar shows. The catalog fragment and the reminder
 * store are reached through AppGlobals and reminderStore.
 */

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
        AppGlobals.isCatalogFragmentOpened = true
        val catalogFragment = CatalogFragment()
        supportFragmentManager.beginTransaction()
            .add(android.R.id.content, catalogFragment, "CatalogFragment")
            .addToBackStack("CatalogFragment")
            .commit()
    }

    private fun closeCatalogFragment() {
        AppGlobals.isCatalogFragmentOpened = false
        supportFragmentManager.popBackStack()
    }

    private fun isExoPlayerControllerVisible(): Boolean {
        return ::exoPlayerView.isInitialized && exoPlayerView.isControllerVisible()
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
        exoPlayerView.useController = true
        exoPlayerView.showController()
        exoPlayerView.controllerShowTimeoutMs = CONTROLLER_TIMEOUT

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
            dash.setTextColor(greyColor)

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
                dash.setTextColor(greyColor)
            } else {
                channelStartTime.text = channelForTopBar.channelStartTime
                dash.setTextColor(whiteColor)
            }

            // The end-time check runs last, so the dash colour follows only the end time: white
            // when it is present, dark grey when it is missing.
            if (channelForTopBar.channelEndTime == "null") {
                channelEndTime.text = ""
                dash.setTextColor(greyColor)
            } else {
                channelEndTime.text = channelForTopBar.channelEndTime
                dash.setTextColor(whiteColor)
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
                    showDateLabel = data?.tv_date?.let { Utils.formatDate(it) }.toString()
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
            if (isLive) Utils.getEuropeSofiaDateTime() else "${showDateLabel} (${Utils.getEuropeSofiaTime()})"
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
        if (channelCurrentEndTime.compareTo(Utils.getEuropeSofiaTime()) < 0) {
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
        reminderStore.save(Reminder.fromEpg(epg, channel))
        toastWith("Ще бъдете уведомени, когато предаването е достъпно")
    }

/*
 * Runs the player screen's background chores on the main looper. A reminder poll fetches due
 * reminders every 30 seconds and shows one dialog per reminder; confirming a dialog points the
 * playback state at that show and asks for live or recorded playback. A clock label is updated at
 * each full minute, and a version dialog appears once per stored version string. The fields
 * currentChannelPosition, showStartTimeInMS, currentShowProgId and isLive are shared playback
 * state. rememberPlayerPosition and saveSyncTime read them together with exoPlayer, so channelList
 * and exoPlayer must be assigned before either is called.
 */

    /**
     * The store is read on the IO dispatcher, and the loop runs back on the caller's context,
     * which is lifecycleScope's main thread. Several due reminders open several stacked dialogs.
     */
    internal suspend fun checkReminders() {
        val reminders = withContext(Dispatchers.IO) {
            reminderStore.takeDue()
        }
        for (r in reminders) {
            openReminderDialog(r)
        }
    }

    private fun openReminderDialog(r: Reminder) {
        val showName    = r.showName
        val channelName = r.channelName
        // startS is in seconds; multiplying by the Long 1000L keeps the product in Long range.
        val dateObj     = Date(r.startS * 1000L)
        // Bulgarian locale so EEEE gives the weekday name in Bulgarian; 'на' is a quoted literal
        // in the pattern.
        val sdfTime     = SimpleDateFormat("HH:mm", Locale("bg", "BG"))
        val sdfDate     = SimpleDateFormat("EEEE 'на' dd.MM", Locale("bg", "BG"))
        val startTimeStr = sdfTime.format(dateObj)
        val startDateStr = sdfDate.format(dateObj)
        val message = "Предаването '$showName' по канал '$channelName' започващо в $startTimeStr в $startDateStr, което пожелахте да гледате, е достъпно."
        val dialogView = LayoutInflater.from(this).inflate(R.layout.custom_alert_dialog, null)
        dialogView.findViewById<TextView>(R.id.alertDialogTitle).text = message
        // Safe call: if the layout has no such button, findViewById returns null and nothing is
        // hidden.
        dialogView.findViewById<Button>(R.id.exitAppButton)?.visibility = View.GONE
        val builder = AlertDialog.Builder(this).setView(dialogView)
        val alertDialog = builder.create()
        val positiveButton = dialogView.findViewById<Button>(R.id.positiveButton).apply { text = "Стартиране" }
        val negativeButton = dialogView.findViewById<Button>(R.id.negativeButton).apply { text = "Отмяна" }
        positiveButton.setOnClickListener { alertDialog.dismiss(); playReminderShow(r.channelId, r.progId, r.endS, r.isRecorded) }
        negativeButton.setOnClickListener { alertDialog.dismiss() }
        // Starts key focus on the confirm button.
        positiveButton.requestFocus()
        alertDialog.show()
    }

    private fun playReminderShow(channelId: Int, progId: Long, endS: Long, isRecorded: Int) {
        val now = System.currentTimeMillis() / 1000L
        // Compared in seconds. With endS = 1000 and now = 1001 the show has ended, so it can only
        // be played if the channel records (isRecorded == 1).
        val isShowEnded = now > endS
        if (isShowEnded && isRecorded != 1) {
            toastWith("Съжаляваме, но предаването вече е свършило, а каналът не се записва.")
            return
        }
        // Overlays are closed before playback starts.
        closeChannelList()
        closeEpgList()
        closeTopBar()
        isRequestInProgress = true
        // Positions the playback state on the reminder's channel so later progress and sync saves
        // use this channel.
        currentChannelPosition = channelList.indexOfFirst { it.channelId == channelId }
        currentShowProgId = progId
        lifecycleScope.launch(Dispatchers.Main) {
            // An ended show is requested as a recording of progId; otherwise the live show is
            // requested.
            playReminderShow(isShowEnded, channelId, progId)
        }
    }

    private fun startReminderChecker() {
        // Removing any earlier runnable keeps repeated starts from chaining two 30-second loops.
        stopReminderChecker()         // гарантира само един таск
        reminderRunnable = object : Runnable {
            override fun run() {
                // Each tick launches its own coroutine, so a slow store read does not delay the
                // next post.
                lifecycleScope.launch { checkReminders() }
                reminderHandler.postDelayed(this, 30_000L)
            }
        }
        reminderHandler.post(reminderRunnable)
    }

    private fun stopReminderChecker() {
        // Reading a lateinit property before it is assigned throws, so the check guards the first
        // call.
        if (::reminderRunnable.isInitialized) reminderHandler.removeCallbacks(reminderRunnable)
    }

    private fun checkNewVersion() {
        val versionPrefs: SharedPreferences = getSharedPreferences("VersionCheck", MODE_PRIVATE)
        // On first run the default is empty, which never equals currentVersion, so the dialog is
        // shown.
        val savedVersion = versionPrefs.getString("last_version_name", "")
        val currentVersion = "v4.0.0"
        if (currentVersion != savedVersion) {
            fragmentHandler.postDelayed({
                // The activity may have begun finishing during the 1500 ms delay.
                if (!isFinishing && !isDestroyed) {
                    try {
                        openVersionDialog()
                        // The version is saved only after openVersionDialog returns normally; if
                        // it throws, the dialog is tried again on the next call.
                        versionPrefs.edit().putString("last_version_name", currentVersion).apply()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }, 1500)
        }
    }

    private fun logout(doesForget: Boolean) {
        // Only a forgetful logout wipes loginPrefs; otherwise the saved login survives for
        // LoginActivity.
        if (doesForget) {
            val sharedPreferences = getSharedPreferences("loginPrefs", MODE_PRIVATE)
            sharedPreferences.edit().clear().apply()
        }
        val intent = Intent(this, LoginActivity::class.java)
        startActivity(intent)
        finish()
    }

    /**
     * Cancelling the previous toast makes a new message replace the old one instead of queuing
     * behind it.
     */
    internal fun toastWith (message: String) {
        // Ако има активен Toast, го спираме
        currentToast?.cancel()
        // Създаваме нов Toast и го запазваме
        currentToast = Toast.makeText(this, message, Toast.LENGTH_LONG)
        // Задаваме позиция горе (по подразбиране е долу)
        currentToast?.setGravity(Gravity.TOP, 0, 0)
        currentToast?.show()
    }

    private fun isNetworkConnected(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // From API 23 only Wi-Fi, cellular or Ethernet transports count as connected; hasTransport
        // does not check that the internet is reachable.
        return if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            val network = connectivityManager.activeNetwork ?: return false
            val networkCapabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                    networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                    networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
        } else {
            // Fallback за стари версии
            val networkInfo = connectivityManager.activeNetworkInfo
            return networkInfo != null && networkInfo.isConnected
        }
    }

    /**
     * Finishes this activity and all activities below it with the same affinity in the task.
     */
    private fun closeApp() { finishAffinity() }

    private fun rememberPlayerPosition () {
        // Live playback has no fixed offset, so only recorded or catch-up playback is saved.
        if (!isLive && getIsSaveProgressChecked()) {
            // Example: start 72_000_000 (20:00) plus a position of 900_000 saves 72_900_000.
            val rememberTime = showStartTimeInMS + exoPlayer.currentPosition
            val rememberShowDate = currentShowCurrentDate
            val rememberChanId = channelList[currentChannelPosition].channelId
            val rememberShowId = currentShowProgId
            // Съхранение на данни чрез SharedPreferences
            val sh: SharedPreferences = getSharedPreferences("rememberProgress", Context.MODE_PRIVATE)
            // commit writes synchronously, so the values are on disk before the method returns.
            sh.edit()
                .putLong("rememberTime", rememberTime)
                .putInt("rememberChanId", rememberChanId)
                .putLong("rememberShowId", rememberShowId)
                .putString("rememberShowDate", rememberShowDate).commit() // .commit е бавен, но гарантиран
        }
    }

    internal fun getTotalDurationInMS (): Long {
        // Изчисляване на времетраенето на предаването в милисекунди
        if (showEndTimeInMS < showStartTimeInMS) { // Проверяваме дали предаването минава през полунощ
            showEndTimeInMS += 24 * 60 * 60 * 1000 // Добавяме 24 часа (86 400 000 мс)
        }
        return showEndTimeInMS - showStartTimeInMS
    }

    /**
     * Identifies the user and device from AppGlobals.
     */
    private fun getJSON (): JSONObject {
        val jsonInfo = JSONObject()
        jsonInfo.put("user_id", AppGlobals.userID)
        jsonInfo.put("dev_id", AppGlobals.devID)
        return jsonInfo
    }

    private fun saveSyncTime () {
        if (getIsSyncChecked() && !isLive) {
            // Only a channel with channelRec == 1 stores a sync point; for any other value
            // syncLoadTimeInMS keeps its previous value.
            when (channelList[currentChannelPosition].channelRec) {
                1 -> {
                    syncLoadTimeInMS = showStartTimeInMS + exoPlayer.currentPosition
                }
            }
        }
    }

    internal fun getIsLargeScreen(): Boolean {
        // The mask isolates the size bits of screenLayout; only LARGE and XLARGE count as large.
        val screenSize: Int = resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK
        return screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE || screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE
    }

    private fun startClock() {
        stopClock() // Спираме предишния runnable, ако съществува, за да нямаме дублирани задачи

        // The view is looked up again on each start.
        clockView = findViewById<TextView>(R.id.clockTextView)

        clockRunnable = Runnable {
            val currentTime = LocalTime.now()
            val formatter = DateTimeFormatter.ofPattern("HH:mm")
            val formattedTime = currentTime.format(formatter)

            clockView.text = formattedTime

            // Изчисляваме колко милисекунди остават до следващата пълна минута
            val secondsUntilNextMinute = 60 - currentTime.second
            val delayMillis = secondsUntilNextMinute * 1000L

            // Планираме следващото изпълнение
            clockHandler.postDelayed(clockRunnable, delayMillis)
        }

        // Стартираме първоначалното изпълнение
        clockHandler.post(clockRunnable)
        clockView.visibility = View.VISIBLE
    }

    /**
     * Removes pending clock ticks; before startClock has ever run there is nothing to remove.
     */
    private fun stopClock() {
        // Премахване на postDelayed задачите, за да спрем ненужното повторение на часовника
        if (::clockRunnable.isInitialized) {
            clockHandler.removeCallbacks(clockRunnable)
        }
    }
}
