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
package bg.go.quatedex

import android.content.Context
import android.widget.AdapterView
import android.widget.ImageButton
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.PlaybackParameters
import androidx.media3.exoplayer.ExoPlayer
import java.util.Timer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity(), AdapterView.OnItemSelectedListener, EpgFragment.MyCallback,
    OrderFragment.FragmentClosedListener, LifecycleObserver {

    private lateinit var exoPlayerView: LegacyStylePlayerView // The view to display the stream
    private lateinit var exoPlayer: ExoPlayer // The player that gets the stream and displays it to the view

    private lateinit var nextButton: ImageButton
    private lateinit var speedButton: ImageButton

    /**
     * Non-null while a retry timer runs: prepareDefaultStream starts it when offline, and
     * startChannel stops it before playing.
     */
    private var timer: Timer? = null

    private var currentShowUrl: String? = null

    private var reachGoalTime: Boolean = false
    private var isEpgOpened: Boolean = false
    /**
     * Set to true before every URL request is launched; startNextShow clears it after
     * checkAndPlay.
     */
    internal var isRequestInProgress: Boolean = false

    internal var currentChannelPosition: Int = 0
    /**
     * -1 means the last check was online. The first offline check records the channel, and later
     * offline checks restore it, so the position stays where the connection dropped.
     */
    private var disconnectChannelPosition: Int = 0
    /**
     * 0 means no show id is known; checkAndPlay refreshes it for non-live streams unless
     * dontGetShowId is set.
     */
    internal var currentShowProgId: Long = 0L
    private var currentShowCurrentDate: String = ""
    private var isRememberedShow: Boolean = false

    internal lateinit var channelList: ArrayList<Channel>

    /**
     * prepareStream treats 1 as a locked channel.
     */
    internal var isPinNeeded: Int = 0

    private var CONTROLLER_MOVE_AMOUNT: Long = 0
    private val timeBarMaxValue: Double = 0.0

    internal lateinit var channelListView: ListView
    internal lateinit var epgListView: ListView

    internal var isLive: Boolean = false
    /**
     * One-shot flag: the next non-live checkAndPlay resets it instead of reading a new show id.
     */
    private var dontGetShowId: Boolean = false

    /**
     * Reset to false before showPin and again after a successful unlock; the showPin callback
     * plays the media only if it became true.
     */
    internal var isShowUnlocked: Boolean = false

    // AD
    internal lateinit var timeBar: AdSeekBar

    private var focusOnRewindButton = false
    private var isFirstLaunch = true

    // FORWARD for timeBar
    private fun fastForward() {
        val totalDuration: Long = exoPlayer.duration
        val timeBarPosition = exoPlayer.currentPosition
        // Live streams skip the ad-break lookup. Otherwise AdBreaks may return a target past an ad
        // range, and null means no such target.
        val targetPositionWithoutAdBreak: Long? = if (isLive) {
            null
        } else {
            val ranges = timeBar.getRanges()
            AdBreaks.skipTarget(ranges, timeBarPosition)
        }
        // Without an ad target it steps by CONTROLLER_MOVE_AMOUNT. For example, position 60000
        // with a step of 30000 gives 90000, which is clamped to 80000 if that is the duration.
        val appliedTarget: Long = targetPositionWithoutAdBreak ?: (CONTROLLER_MOVE_AMOUNT + timeBarPosition)
        val targetClamped: Long =
            if (appliedTarget > totalDuration) /* clamp to endTime*/ totalDuration else appliedTarget

        exoPlayer.seekTo(targetClamped)

        // Progress is read from currentPosition after the seek, so it reflects where the player
        // actually landed.
        val time = (exoPlayer.currentPosition.toDouble() / totalDurationInMS * timeBarMaxValue).toInt()
        timeBar.setProgress(time)
    }

    // REWIND for timeBar
    private fun rewind() {
        val currentPosition = exoPlayer.currentPosition
        val targetPosition = currentPosition - CONTROLLER_MOVE_AMOUNT
        // Close to the start of the show: switch to the previous show instead of seeking
        if (currentPosition < 10000) {
            reachGoalTime = true
            focusOnRewindButton = true
            startPreviousShow(false)
        } else {
            exoPlayer.seekTo(targetPosition)

            val time = (exoPlayer.currentPosition.toDouble() / totalDurationInMS * timeBarMaxValue).toInt()
            timeBar.setProgress(time)
        }
    }

    private fun resetSpeed() {
        // Gear 3 is an index into PlaybackSpeed.gears; resumeSpeed applies it.
        speedGear = 3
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
            startLiveShowCoroutine(channelId, this@MainActivity)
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
        val i = channelList.indexOfFirst { it.channelId == channelId }

        currentChannelPosition = i
        currentShowProgId = showId
        currentShowCurrentDate = showDate ?: ""
        isRequestInProgress = true

        lifecycleScope.launch(Dispatchers.Main) {
            startRememberedShowCoroutine(channelId, showId, this@MainActivity, seekTime)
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
            if (pin != "000000")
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
            ) as String

            // The fetch may change the live and PIN state in AppGlobals, so both are read again
            // before checkAndPlay.
            isLive = AppGlobals.isLiveShow()                // isLive could be changed
            isPinNeeded = AppGlobals.isPinNeeded()          // isPinNeeded could be changed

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
    private var speedGear = 0

    private fun resumeSpeed() {
        // speedGear must be a valid index into PlaybackSpeed.gears; the button icon is updated to
        // match the applied speed.
        val speed = PlaybackSpeed.gears[speedGear]
        exoPlayer.playbackParameters = PlaybackParameters(speed.speed)
        speedButton.setImageResource(speed.icon)
    }

}
