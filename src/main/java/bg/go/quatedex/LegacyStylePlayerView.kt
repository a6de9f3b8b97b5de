/*
 * Shows video through a media3 PlayerView whose built-in controller is removed, and overlays a
 * LegacyPlayerControlView whose visibility this container manages. The player property feeds both
 * children and registers a listener that re-checks visibility when playback changes. Clicks toggle
 * the controller, D-pad keys reveal it, and media keys go to it first. It stays up with no timeout
 * while playback is idle, ended or paused; otherwise it is shown with controllerShowTimeoutMs so
 * it can hide on its own.
 */
package bg.go.quatedex

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.media3.common.Player
import androidx.media3.ui.LegacyPlayerControlView
import androidx.media3.ui.PlayerView

class LegacyStylePlayerView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {
    /**
     * The built-in controller view is detached so the legacy controller created below is the only
     * child with that id.
     */
    private val videoView = PlayerView(context).apply {
        useController = false
        findViewById<View>(R.id.exo_controller)?.let {
            (it.parent as ViewGroup).removeView(it)
        }
    }
    private val controller = LegacyPlayerControlView(context, null,0, attrs).apply {
        id = R.id.exo_controller
    }
    /**
     * Setting the same player does nothing. Otherwise the listener moves to the new player, the
     * controller gets the player only while useController is true, and clearing the player hides
     * the controller.
     */
    var player: Player? = null
        set(value) {
            if (field == value) return
            field?.removeListener(playerListener)
            field = value
            videoView.player = value
            if (useController) {
                controller.player = value
            }
            if (value != null) {
                value.addListener(playerListener)
                maybeShowController(false)
            } else {
                hideController()
            }
        }
    private var visibilityListener: LegacyPlayerControlView.VisibilityListener? = null
    /**
     * Changing the timeout while the controller is visible shows it again, so the new timeout
     * takes effect at once.
     */
    var controllerShowTimeoutMs: Int = 5_000
        set(value) {
            field = value
            if (controller.isVisible)
                showController()
        }
    var useController: Boolean = true
        set(value) {
            if (field == value) return
            field = value
            // The view stays clickable only while the controller is used or a click listener is
            // set.
            isClickable = value || hasOnClickListeners()
            if (useController) {
                controller.player = player
            } else {
                controller.hide()
                controller.player = null
            }
        }

    init {
        descendantFocusability = FOCUS_AFTER_DESCENDANTS
        isClickable = true
        // The controller is added after the video so it draws above it, and it starts hidden.
        addView(videoView, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        addView(controller, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        controller.hide()
    }

    /**
     * Показва контролера
     */
    fun showController() = showController(shouldShowControllerIndefinitely())

    /**
     * Скрива контролера
     */
    fun hideController() {
        controller.hide()
    }

    /**
     * Връща дали контролера е видим
     */
    fun isControllerVisible(): Boolean = controller.isVisible

    /**
     * Задава нов видимостен наблюдател
     */
    fun setControllerVisibilityListener(listener: LegacyPlayerControlView.VisibilityListener?) {
        // Only the listener set here is tracked, so the previous one is removed from the
        // controller before the new one is added; passing null just clears it.
        visibilityListener?.let {
            controller.removeVisibilityListener(it)
        }
        visibilityListener = listener
        listener?.let {
            controller.addVisibilityListener(it)
        }
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val isDpadKey = isDpadKey(event.keyCode)
        // A D-pad key on a hidden controller is consumed and only shows it. Keys handled by the
        // controller or by normal dispatch force a show. An unhandled D-pad key still forces a
        // show but returns false.
        return if (isDpadKey && useController && !controller.isVisible) {
            // D-pad бутон при скрит контролер само го показва
            maybeShowController(true)
            true
        } else if (dispatchMediaKeyEvent(event) || super.dispatchKeyEvent(event)) {
            maybeShowController(true)
            true
        } else {
            if (isDpadKey && useController) {
                maybeShowController(true)
            }
            false
        }
    }

    override fun performClick(): Boolean {
        // The toggle runs before super, so the controller has already changed by the time click
        // listeners run.
        toggleControllerVisibility()
        return super.performClick()
    }

    private fun dispatchMediaKeyEvent(event: KeyEvent): Boolean =
        useController && controller.dispatchMediaKeyEvent(event)

    private fun toggleControllerVisibility() {
        if (!useController || player == null) return

        if (!controller.isVisible) {
            maybeShowController(true)
        } else {
            controller.hide()
        }
    }

    private fun maybeShowController(isForced: Boolean) {
        if (!useController) return

        // Example: playback resumes while the controller is shown with timeout 0. Then
        // wasShowingIndefinitely is true and shouldShowIndefinitely is false, so it is shown again
        // with controllerShowTimeoutMs and can hide on its own.
        val wasShowingIndefinitely =
            controller.isVisible && controller.showTimeoutMs <= 0
        val shouldShowIndefinitely = shouldShowControllerIndefinitely()
        // Покажи контролера в следните случаи:
        // * Потребителя изрично го поиска
        // * Менюто е видимо без timeout маркер.
        // * Плейъра е спрян, на пауза или приключил.
        if (isForced || wasShowingIndefinitely || shouldShowIndefinitely) {
            showController(shouldShowIndefinitely)
        }
    }

    /**
     * True with no player, when the player is idle or ended, or when playWhenReady is false, such
     * as when paused in STATE_READY.
     */
    private fun shouldShowControllerIndefinitely(): Boolean {
        return player == null ||
                player?.run {
                    playbackState == Player.STATE_ENDED ||
                            playbackState == Player.STATE_IDLE ||
                            !playWhenReady
            } ?: true
    }

    private fun showController(showIndefinitely: Boolean) {
        if (!useController) return
        // A timeout of 0 keeps the controller up; maybeShowController detects that state through
        // showTimeoutMs <= 0.
        controller.showTimeoutMs = if (showIndefinitely) 0 else controllerShowTimeoutMs
        controller.show()
    }

    private fun isDpadKey(keyCode: Int) = DPAD_KEYS.contains(keyCode)

    /**
     * Both callbacks run non-forced checks, so pausing or ending playback shows the controller,
     * while resuming never reveals a hidden one.
     */
    private val playerListener = object : Player.Listener {
        override fun onPlaybackStateChanged(playbackState: Int) {
            maybeShowController(false)
        }

        override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
            maybeShowController(false)
        }
    }

    private companion object {
        /**
         * Бутоните, които показват менюто.
         */
        val DPAD_KEYS = setOf(
            KeyEvent.KEYCODE_DPAD_UP,
            KeyEvent.KEYCODE_DPAD_UP_RIGHT,
            KeyEvent.KEYCODE_DPAD_RIGHT,
            KeyEvent.KEYCODE_DPAD_DOWN_RIGHT,
            KeyEvent.KEYCODE_DPAD_DOWN,
            KeyEvent.KEYCODE_DPAD_DOWN_LEFT,
            KeyEvent.KEYCODE_DPAD_LEFT,
            KeyEvent.KEYCODE_DPAD_UP_LEFT,
            KeyEvent.KEYCODE_DPAD_CENTER,
        )
    }
}
