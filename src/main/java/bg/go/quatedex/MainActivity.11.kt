/*
 * Runs a TV player screen. It moves between channels with wrapping up/down navigation, fetches
 * stream URLs for live, previous or time-synced shows through Utils.getURL, and passes them to
 * checkAndPlay. It also shows a six-digit PIN dialog anchored to the top of the screen. Channel
 * changes and the fetch coroutines share currentChannelPosition, isLive, isPinNeeded and
 * isRequestInProgress, and after every fetch isLive and isPinNeeded are refreshed from AppGlobals.
 * The lifecycle methods start and stop the clock and reminder checker, release the player on
 * pause, and cancel every handler and timer on destroy.
 */
package bg.go.quatedex

import android.os.CountDownTimer
import android.os.Handler
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.lifecycleScope
import androidx.media3.exoplayer.ExoPlayer
import java.util.Timer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.threeten.bp.LocalDate
import org.threeten.bp.format.DateTimeFormatter

/**
 * Besides being the player screen, the activity is the item-selection listener, the EpgFragment
 * callback and the OrderFragment close listener.
 */
class MainActivity : AppCompatActivity(),
    AdapterView.OnItemSelectedListener, EpgFragment.MyCallback, OrderFragment.FragmentClosedListener, LifecycleObserver {

    /**
     * Indexed by currentChannelPosition in every URL request, so it must be assigned before any
     * channel change or show request.
     */
    internal lateinit var channelList: ArrayList<Channel>
    private lateinit var exoPlayerView: LegacyStylePlayerView
    private lateinit var rewindButton: ImageButton
    private lateinit var previousButton: ImageButton
    private var exoPlayer: ExoPlayer? = null
    internal var currentChannelPosition = 0
    private var previousChannelPosition = 0
    /**
     * Highest index that up/down navigation reaches; stepping past either end wraps to the other.
     */
    private var lastChannel = 0
    private var handlerToCloseTopBar = Handler()
    private val handlerForMidnight = Handler()
    private val handlerForGetEpgUrl = Handler()
    private var untilMidnight: CountDownTimer? = null
    private var numberPickerTimer: CountDownTimer? = null
    /**
     * When empty, isCurrentShow returns false without parsing; otherwise it must be yyyy-MM-dd for
     * isToday, and changeChannel puts it before the sync time text.
     */
    private var currentShowCurrentDate: String = ""
    /**
     * Sent to getURL only by the non-live branch of startPreviousShow.
     */
    internal var currentShowProgId = 0L
    private var timer: Timer? = null

    internal var isPinNeeded = 0
    internal var isLive = false
    internal var isRequestInProgress = false

    private lateinit var clockRunnable: Runnable
    private val clockHandler = Handler()

    //epg variables
    private var epgTimer: Timer? = null

    //variables for sync
    private var isUpOrDownFromController = false
    /**
     * Zero means no sync position, which sends changeChannel down its normal path.
     */
    private var syncLoadTimeInMS = 0L

    private val reminderHandler = Handler()
    private val fragmentHandler = Handler()

    // Build your own Pin Dialog
    internal fun showPin(isNew: Boolean, isChangeRequested: Boolean, onPinSuccess: () -> Unit) {
        // Inflate the custom layout for the dialog
        val inflater = LayoutInflater.from(this)
        // Inflated without a parent because the dialog takes the view through setView.
        val dialogView = inflater.inflate(R.layout.custom_pin_dialog, null)

        // Find the views
        val pinDialogTitle = dialogView.findViewById<TextView>(R.id.pinDialogTitle)
        // Receives the typed digits; PinInputWatcher spreads them over the six boxes below.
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
        pinEditText.addTextChangedListener(PinInputWatcher(editTexts))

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
            PinSubmitWatcher(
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
        // Clear text for each EditText
        editTexts.forEach { editText ->
            editText.text.clear()
        }
        // The hidden input field is cleared too, so the next entry starts empty instead of
        // appending to old digits.
        pinEditText.text.clear()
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

        if (isSyncChecked && syncLoadTimeInMS != 0L) {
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
        attachAutoStartService(isAutostartChecked)
    }

    override fun onResume() {
        super.onResume()
        // Applied on every resume so the player is fullscreen each time it comes back to the
        // foreground.
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)

        // The lateinit guard skips this until the runnable exists, and removing before posting
        // keeps only one clock loop running.
        if (::clockRunnable.isInitialized && isClockChecked) {
            clockHandler.removeCallbacks(clockRunnable)
            clockHandler.post(clockRunnable)
        }
        startReminderChecker()
    }

    override fun onPause() {
        super.onPause()
        // The position is saved while the player is still held, before it is released.
        rememberPlayerPosition()
        exoPlayer?.let {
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


    private fun startSyncShow(syncroString: String) {
        isRequestInProgress = true
        // The fetch runs in a coroutine bound to the activity lifecycle, so destroying the
        // activity cancels it.
        lifecycleScope.launch(Dispatchers.Main) {
            // calls the function to get the url of current show
            val progUrl = Utils.getURL(channelList[currentChannelPosition].channelId, 0L, true, isCurrentShow(syncLoadTimeInMS), false, false, false, syncroString)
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
    private fun startPreviousShow(justCallFormFunctionHidePreviousTV: Boolean) {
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
                exoPlayerView.setUseController(false)
                exoPlayerView.hideController()
                openController()

                // The previous button gets focus when the call came from hiding the previous view;
                // otherwise the rewind button does.
                val viewToFocus = if (justCallFormFunctionHidePreviousTV) previousButton else rewindButton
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
                exoPlayerView.setUseController(false)
                exoPlayerView.hideController()
                openController()

                // Same focus rule as in the live branch.
                val viewToFocus = if (justCallFormFunctionHidePreviousTV) previousButton else rewindButton
                viewToFocus.requestFocus()
            }
        }
    }

}
