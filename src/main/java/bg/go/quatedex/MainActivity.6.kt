/*
 * Hosts a TV player screen that switches between a live channel stream and a recorded copy of the
 * current show. Time-bar movement goes through handleLiveMode and handleSavedShowMode: seeking
 * behind the live point loads the saved file, and seeking to or past it returns to the live
 * stream. While recorded playback is focused, preview frames are fetched with Glide and shown in a
 * popup above the time-bar thumb. Touch gestures on the player view open lists or the EPG, toggle
 * the controller and change channel. isLive, isRequestInProgress and the open/closed flags are
 * shared state that every handler reads before it acts.
 */
package bg.go.quatedex

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.view.GestureDetector
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.AdapterView
import android.widget.PopupWindow
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.lifecycleScope
import androidx.media3.exoplayer.ExoPlayer
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.math.abs

/**
 * Takes callbacks from the EPG and order fragments and spinner item selection, and holds all
 * playback and overlay state for the current channel.
 */
class MainActivity : AppCompatActivity(), AdapterView.OnItemSelectedListener,
    EpgFragment.MyCallback, OrderFragment.FragmentClosedListener, LifecycleObserver {

    lateinit var channelList: ArrayList<Channel>
    var currentChannelPosition = 0
    private lateinit var exoPlayer: ExoPlayer
    private lateinit var exoPlayerView: LegacyStylePlayerView
    lateinit var timeBar: AdSeekBar
    private val timeBarMaxValue = 0.0
    private var isExoPlayerControllerVisible = false
    private var isEpgOpened = false
    private var isChannelListOpen = false
    private var isEpgListOpen = false
    private lateinit var direction: String
    var isLive = false
    var isPinNeeded = 0
    private var reachGoalTime0 = false
    lateinit var previewPopup: PopupWindow
    private var currentShowCurrentDate = ""

    private lateinit var currentShowUrl: String
    var currentShowProgId: Long = 0
    /**
     * Start of the current show in epoch milliseconds; both the live offset and thumbnail
     * timestamps are measured from it.
     */
    private var showStartTimeInMS: Long = 0
    var isRequestInProgress = false
    var epgListDate: String? = null

    private var adBreaksJob: Job? = null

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
            if (!isLive) {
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
                fetchAdBreaks(baseUrl, progId, this@MainActivity)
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
        val tmIndCor = showStartTimeInMS + exoPlayer.currentPosition
        val imageLink =
            "$baseUrl/img/tmb-${currentShowCurrentDate}_${Utils.convertMillisToHHMMSS(tmIndCor)}.png"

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
                    // appears. Returning false lets Glide still place the bitmap into
                    // previewImage.
                    previewPopup.showAtLocation(timeBar, Gravity.NO_GRAVITY, xPos, yPos)
                    return false
                }
            })
            .into(previewImage)
    }

    private val timeBarLivePosition: Int
        get() {
            val durationPassed = durationPassedToLiveInMS.toDouble()
            val total = totalDurationInMS.toDouble()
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
                p0: MotionEvent?,
                e1: MotionEvent,
                velocityX: Float,
                velocityY: Float
            ): Boolean {
                try {
                    // p0 is the fling's start and e1 its end, so a positive diffY means the finger
                    // moved down. A non-null assertion failure on p0 is caught below and returns
                    // false.
                    val diffY = e1.y - p0!!.y
                    val diffX = e1.x - p0.x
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
        exoPlayerView.setOnTouchListener { v, event ->
            gestureDetector.onTouchEvent(event)
            true
        }

    }

}
