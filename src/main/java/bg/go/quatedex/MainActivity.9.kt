/*
 * Runs a full-screen ExoPlayer TV screen and coordinates the overlays around it: channel and
 * category lists, EPG, ordering menus, a typed-number channel picker and a deactivation dialog.
 * Delayed work is timer driven: a 6-second restart of the live stream or the current playback, an
 * EPG reload scheduled in seconds, and a 2-second countdown that commits typed digits. Fields such
 * as currentChannelPosition, filterCategory, isLive and syncLoadTimeInMS are shared by these
 * paths. java.util.Timer callbacks run on a background thread, so player work is posted back with
 * runOnUiThread.
 */
package bg.go.quatedex

import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Build
import android.os.CountDownTimer
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.PopupWindow
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LifecycleObserver
import androidx.media3.exoplayer.ExoPlayer
import java.util.ArrayList
import java.util.Timer
import java.util.TimerTask

/**
 * Also receives callbacks from EpgFragment and OrderFragment, so those fragments can act on this
 * activity's player and lists.
 */
class MainActivity : AppCompatActivity(), AdapterView.OnItemSelectedListener, EpgFragment.MyCallback,
    OrderFragment.FragmentClosedListener, LifecycleObserver {

    // numberPicker
    private val numberPickerBuilder = StringBuilder()
    /**
     * Replaced on every digit, so only the 2-second window after the last keystroke commits the
     * channel.
     */
    private var numberPickerTimer: CountDownTimer? = null

    private var epgTimer: Timer? = null
    /**
     * Joined with the sync offset text to form the argument passed to startSyncShow.
     */
    private var currentShowCurrentDate = ""

    /**
     * While true, the countdown ends without switching channel.
     */
    private var isNumberPickerForced = false
    /**
     * Highest accepted zero-based channel index, inclusive.
     */
    private var lastChannel = 0

    private var isAlpha = false
    private var isChannelListOpen = false
    private var isEpgOpened = false

    private var timer: Timer? = null
    private var timerTask: TimerTask? = null
    /**
     * Zero means the typed channel starts live; any other value resumes a show at this offset.
     */
    private var syncLoadTimeInMS = 0L

    /**
     * Set before openListView when the category filter changes.
     */
    private var reloadListView = false

    internal var currentChannelPosition = 0
    private var previousChannelPosition = 0

    private var filterCategory = 0

    internal var isLive = false

    private var channelAdapter: ChannelAdapter? = null
    internal lateinit var channelListView: ListView
    private var categories: List<String> = emptyList()

    /**
     * -0x1 is 0xFFFFFFFF, opaque white, used as the tint for enabled controller icons.
     */
    private val whiteColor = -0x1
    private lateinit var exoPlayer: ExoPlayer
    private lateinit var exoPlayerView: LegacyStylePlayerView

    private lateinit var nextButton: ImageButton
    private lateinit var fastForwardButton: ImageButton
    private lateinit var speedButton: ImageButton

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
     * tm is in seconds; tm = 30 schedules the reload after 30000 ms. Multiplying by 1000L makes
     * the delay a Long.
     */
    private fun startEpgTimer(tm: Int) {
        if (epgTimer != null) {
            stopEpgTimer()
        }
        val timer = Timer()
        timer.schedule(object : TimerTask() {
            override fun run() {

                // Runs on the Timer thread: the timer is cleared before the next EPG load is
                // scheduled.
                stopEpgTimer()
                schEpgNextLoad()

            }
        }, tm * 1000L)
        epgTimer = timer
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
            if (!isAlpha) "✔ По азбучен ред" else "☐ По азбучен ред"

        val infoTextViews = mutableListOf(textViewAlpha, textViewReorderChannels)

        focusLogicSetter(infoTextViews)

        textViewAlpha.setOnClickListener {

            popupWindow.dismiss()

            closeChannelList()
            // The adapter receives the value of isAlpha from before the toggle, and the list
            // scrolls back to the top.
            channelAdapter?.toggleOrder(isAlpha)
            channelListView.setSelection(0)
            // Flipped only after the adapter has used the old value.
            isAlpha = !isAlpha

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
        infoTextViews[0].requestFocus()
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

}
