/*
 * Sets up the playback screen's controller on top of an ExoPlayer, for a channel list that mixes
 * live streams and saved shows. initController looks up the controller views and wires them, so it
 * must run after exoPlayerView, exoPlayer, prefs and channelList are ready. Touch drags and D-pad
 * presses on the time bar become millisecond positions and are sent to live-mode or saved-show
 * handling depending on isLive. The buttons mostly set flags, then switch to the saved file, the
 * live stream or another channel, and later handling reads those flags.
 */
package bg.go.quatedex

import android.annotation.SuppressLint
import android.content.res.ColorStateList
import android.view.KeyEvent
import android.view.View
import android.widget.AdapterView
import android.widget.ImageButton
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleObserver
import androidx.media3.exoplayer.ExoPlayer
import kotlin.math.max
import kotlin.math.min

/**
 * Besides being the activity, it receives spinner selections, callbacks from the EPG fragment and
 * close notices from the order fragment.
 */
@SuppressLint("SetTextI18n")
class MainActivity : AppCompatActivity(),
    AdapterView.OnItemSelectedListener, EpgFragment.MyCallback,
    OrderFragment.FragmentClosedListener, LifecycleObserver {

    private var CONTROLLER_MOVE_AMOUNT = 0L
    /**
     * Both step sizes are read from prefs in initController; SLIDER_MOVE_AMOUNT is the jump for
     * each D-pad left or right press on the time bar.
     */
    private var SLIDER_MOVE_AMOUNT = 0L

    /**
     * The up and down buttons set this before calling changeChannel.
     */
    private var isUpOrDownFromController = false
    private var reachGoalTime = false
    /**
     * The rewind button sets this and reachGoalTime while live, just before switching to the saved
     * file.
     */
    private var focusOnRewindButton = false
    private var reachGoalTime0 = false
    /**
     * The pause button sets this and reachGoalTime0 while live, before switching to the saved
     * file.
     */
    private var activatePause = false

    /**
     * While this is true, clicks on the previous and next buttons are ignored.
     */
    private var isRequestInProgress = false
    /**
     * Chooses between live and saved-show handling in the time bar listeners and in the position
     * text refresh.
     */
    private var isLive = false

    /**
     * Advanced by PlaybackSpeed.next on each speed button press.
     */
    private var speedGear = 0

    /**
     * Index into channelList; the D-pad handler reads that channel's thumbnails flag.
     */
    private var currentChannelPosition = 0

    // Time constraints
    private var showStartTimeInMS = 0L
    /**
     * showEndTimeInMS is shown as the duration text, and showStartTimeInMS plus the player
     * position gives the position text.
     */
    private var showEndTimeInMS = 0L

    private lateinit var channelList: ArrayList<Channel>

    // Direction
    private lateinit var direction: String

    private lateinit var exoPlayerView: LegacyStylePlayerView
    private lateinit var exoPlayer: ExoPlayer
    private lateinit var timeBar:AdSeekBar
    private lateinit var speedButton: ImageButton
    private lateinit var upButton: ImageButton
    private lateinit var downButton: ImageButton
    private lateinit var previousButton: ImageButton
    private lateinit var rewindButton: ImageButton
    private lateinit var fastForwardButton: ImageButton
    private lateinit var nextButton: ImageButton
    private lateinit var playButton: ImageButton
    private lateinit var pauseButton: ImageButton
    private lateinit var repeatButton: ImageButton
    private val timeBarMaxValue: Double
    private lateinit var positionTextView: TextView
    private lateinit var durationTextView: TextView
    private lateinit var epgButton: ImageButton
    private lateinit var controller: View


    // Looks up the player controller views, sets the time bar tints and attaches
    // the listeners for the time bar, the buttons and the focus changes.
    @SuppressLint("ClickableViewAccessibility")
    private fun initController() {

        CONTROLLER_MOVE_AMOUNT = prefs.controllerMoveAmountMs
        SLIDER_MOVE_AMOUNT = prefs.sliderMoveAmountMs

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
                getPreviewView().visibility = View.VISIBLE
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                getPreviewPopup().dismiss()
                getPreviewView().visibility = View.INVISIBLE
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
                        max(currentPos - SLIDER_MOVE_AMOUNT, 0L)
                    }
                    KeyEvent.KEYCODE_DPAD_RIGHT -> {
                        // Clamped at the end of the show, so a right press never seeks past the
                        // total duration.
                        min(currentPos + SLIDER_MOVE_AMOUNT, totalDurationMs)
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
                    if(currentTimeBarInMS >= getDurationPassedToLiveInMS() && AppGlobals.showIsNotEnded) {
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
                timeBar.progress = getTimeBarLivePosition()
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
            timeBar.secondaryProgress = getTimeBarLivePosition()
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
            exoPlayerView.setUseController(false)
            openEPG()
        }

        disableMultipleControllerButtons()

        // Both drawables are loaded once and reused on every focus change.
        val defaultThumb = resources.getDrawable(R.drawable.default_thumb, null)
        val focusedThumb = resources.getDrawable(R.drawable.focused_thumb, null)

        // The bar uses the focused thumb drawable only while it has focus.
        timeBar.onFocusChangeListener = View.OnFocusChangeListener { view, hasFocus ->
            when(view) {
                timeBar -> {
                    (view as AdSeekBar).thumb = if (hasFocus) focusedThumb else defaultThumb
                }
            }
        }
    }
}
