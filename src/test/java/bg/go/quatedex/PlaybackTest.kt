package bg.go.quatedex

import android.content.Context
import android.media.MediaFormat
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.media3.common.MimeTypes
import androidx.media3.common.Player
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import com.google.gson.JsonArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import stubs.backend.BackendStub
import java.time.Duration

/**
 * Playback controls on the backend replacement's HLS streams. ExoPlayer reaches READY under Robolectric
 * only while Robolectric's clock moves (its playback thread waits on it), so these tests let it run with [runUntil].
 * The streams hold only AAC audio, for which Robolectric has no decoder: READY comes with the audio track unselected.
 */
class PlaybackTest : TvTestSupport() {

    private val prefs get() = AppPrefs(RuntimeEnvironment.getApplication())

    /** Advances Robolectric's clock by [step] each 20 ms of real time, at most 50 × [seconds] times, until [done]. */
    private fun runUntil(seconds: Int, step: Duration = Duration.ofMillis(20), done: () -> Boolean): Boolean {
        repeat(seconds * 50) {
            shadowOf(Looper.getMainLooper()).idleFor(step)
            if (done()) return true
            Thread.sleep(20)
        }
        return done()
    }

    /**
     * Gives the device the AAC decoder that a TV has. With it ExoPlayer plays the audio track and keeps loading
     * the stream, so the errors that come after preparation reach the app.
     */
    private fun addAacDecoder() {
        forgetDecoders()
        val format = MediaFormat.createAudioFormat(MimeTypes.AUDIO_AAC, 48_000, 1)
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.aac.decoder")
            .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).build()).build())
        // Each silent frame in gives 1024 silent 16-bit samples out.
        ShadowMediaCodec.addDecoder("test.aac.decoder", ShadowMediaCodec.CodecConfig(4096, 2048) { input, output ->
            input.position(input.limit())
            output.put(ByteArray(2048))
        })
    }

    /** ExoPlayer keeps the decoders that it found in a cache that outlives each test. */
    @After
    fun forgetDecoders() = MediaCodecUtil.clearDecoderInfoCache()

    private fun player(main: MainActivity) = main.findViewById<LegacyStylePlayerView>(R.id.exoPlayerView).player!!
    private fun ready(main: MainActivity) = runUntil(40) { player(main).playbackState == Player.STATE_READY }
    private fun button(main: MainActivity, id: Int) = main.findViewById<ImageButton>(id)
    private fun timeBar(main: MainActivity) = main.findViewById<AdSeekBar>(R.id.time_bar)
    private fun uriWaited(main: MainActivity, what: String, test: (String) -> Boolean): String {
        waitUntil(20, what) { playingUri(main)?.let(test) == true }
        return playingUri(main)!!
    }
    private fun assertAt(ms: Long, player: Player) = assertTrue("${player.currentPosition} != $ms", player.currentPosition - ms in 0L..500L)
    private fun archive(uri: String) = uri.contains("/arch/101/") && !uri.contains("/cur/")
    private fun controllerShown(main: MainActivity) =
        main.findViewById<LegacyStylePlayerView>(R.id.exoPlayerView).isControllerVisible()

    @Test
    fun liveControllerAndTopBarShowAndHideTogetherPauseTimeshiftsToTheCurrentShowAndTheBarReturnsToLive() {
        prefs.clock = true
        prefs.sliderMoveAmountMs = 6 * 3600 * 1000L
        val main = openMain()
        assertTrue("ExoPlayer READY on the live HLS stream", ready(main))
        assertTrue(playingUri(main)!!.endsWith("/live/101/index.m3u8"))
        val topBar = main.findViewById<View>(R.id.top_bar)
        runUntil(3) { topBar.visibility == View.GONE }
        assertEquals(View.GONE, topBar.visibility)

        press(main, KeyEvent.KEYCODE_DPAD_RIGHT)
        assertTrue(controllerShown(main))
        assertEquals(View.VISIBLE, topBar.visibility)
        assertFalse(button(main, R.id.exo_ffwd).isClickable || button(main, R.id.exo_next_show).isClickable)
        runUntil(7) { !controllerShown(main) && topBar.visibility == View.GONE }
        assertFalse(controllerShown(main))
        assertEquals(View.GONE, topBar.visibility)

        // Pause on live plays the current programme from its start, seeks near its end and pauses there.
        press(main, KeyEvent.KEYCODE_DPAD_RIGHT)
        button(main, R.id.exo_pause).performClick()
        uriWaited(main, "the current show from its start") { it.contains("/arch/101/cur/") }
        assertTrue(runUntil(40) { ready(main) && !player(main).playWhenReady })
        val p = player(main)
        assertTrue("${p.currentPosition} of ${p.duration}", p.duration - p.currentPosition in 40_000L..50_000L)

        // Moving the bar to the live point returns to live.
        timeBar(main).requestFocus()
        press(main, KeyEvent.KEYCODE_DPAD_RIGHT)
        uriWaited(main, "live again") { it.endsWith("/live/101/index.m3u8") }

        // The clock shows the time and is rewritten each minute.
        val clock = main.findViewById<TextView>(R.id.clockTextView)
        assertEquals(View.VISIBLE, clock.visibility)
        assertTrue(clock.text.matches(Regex("\\d\\d:\\d\\d")))
        clock.text = ""
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        assertTrue(clock.text.matches(Regex("\\d\\d:\\d\\d")))
    }

    @Test
    fun archiveShowPausesSkipsBySkipAmountMarksAndSkipsAdsSeeksWithPreviewAndChangesSpeed() {
        prefs.controllerMoveAmountMs = 60_000
        prefs.sliderMoveAmountMs = 100_000
        val main = openMain()
        val liveStart = text(main, R.id.top_start_time)
        val liveTitle = text(main, R.id.top_channel_description)
        press(main, KeyEvent.KEYCODE_MEDIA_PREVIOUS)
        uriWaited(main, "previous show", ::archive)
        assertEquals(liveStart, text(main, R.id.top_end_time))
        assertNotEquals(liveTitle, text(main, R.id.top_channel_description))
        assertTrue(ready(main))
        assertTrue(button(main, R.id.exo_ffwd).isClickable && button(main, R.id.speed_button).isClickable)
        assertEquals(listOf(AdBreak(300_000, 330_000), AdBreak(1_500_000, 1_560_000)), timeBar(main).ranges)

        button(main, R.id.exo_pause).performClick()
        assertFalse(player(main).playWhenReady)
        press(main, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        assertTrue(player(main).playWhenReady)

        button(main, R.id.exo_repeat_show).performClick()
        assertEquals(0L, player(main).currentPosition)
        button(main, R.id.exo_ffwd).performClick()
        button(main, R.id.exo_ffwd).performClick()
        assertEquals(120_000L, player(main).currentPosition)
        button(main, R.id.exo_rew).performClick()
        assertEquals(60_000L, player(main).currentPosition)

        // The bar moved by D-pad seeks by its step and shows the frame for that time above the thumb.
        press(main, KeyEvent.KEYCODE_DPAD_RIGHT) // opens the controller if it timed out
        timeBar(main).requestFocus()
        // Focus alone shows the frame, and focus leaving the bar takes it away.
        assertTrue("preview on focus", runUntil(10) { main.previewPopup.isShowing })
        button(main, R.id.exo_ffwd).requestFocus()
        assertFalse(main.previewPopup.isShowing)
        timeBar(main).requestFocus()
        press(main, KeyEvent.KEYCODE_DPAD_RIGHT)
        press(main, KeyEvent.KEYCODE_DPAD_RIGHT)
        assertAt(260_000L, player(main))
        assertTrue("preview popup", runUntil(10) { shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow?.isShowing == true })
        val preview = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow!!.contentView
        assertTrue(preview.findViewById<android.widget.ImageView>(R.id.preview_image).drawable != null)

        // Fast-forward inside an ad break jumps to its end.
        button(main, R.id.exo_ffwd).performClick()
        assertAt(320_000L, player(main))
        button(main, R.id.exo_ffwd).performClick()
        assertAt(330_000L, player(main))

        val speed = button(main, R.id.speed_button)
        speed.performClick()
        assertEquals(1.25f, player(main).playbackParameters.speed)
        assertEquals(R.drawable.speed_one_two, shadowOf(speed.drawable).createdFromResId)
        repeat(4) { speed.performClick() }
        assertEquals(0.25f, player(main).playbackParameters.speed)
        assertEquals(R.drawable.speed_zero_two, shadowOf(speed.drawable).createdFromResId)
    }

    @Test
    fun previousAndNextShowsFollowTheGuideAnArchiveEndPlaysTheNextAndNextOnTheCurrentShowGoesLive() {
        prefs.sliderMoveAmountMs = 6 * 3600 * 1000L
        val main = openMain()
        val liveStart = text(main, R.id.top_start_time)
        press(main, KeyEvent.KEYCODE_MEDIA_PREVIOUS)
        val a = uriWaited(main, "show before the live one", ::archive)
        val aStart = text(main, R.id.top_start_time)
        assertEquals(liveStart, text(main, R.id.top_end_time))

        button(main, R.id.exo_prev).performClick()
        val b = uriWaited(main, "show before that") { archive(it) && it != a }
        assertEquals(aStart, text(main, R.id.top_end_time))

        // Playing to the end of an archive show plays the next one; the player reaches its end only as the clock moves.
        assertTrue(ready(main))
        timeBar(main).requestFocus()
        press(main, KeyEvent.KEYCODE_DPAD_RIGHT)
        assertTrue("next after the end", runUntil(40) { playingUri(main) == a })
        assertEquals(aStart, text(main, R.id.top_start_time))

        button(main, R.id.exo_next_show).performClick()
        uriWaited(main, "the current show from its start") { it.contains("/arch/101/cur/") }
        assertEquals(liveStart, text(main, R.id.top_start_time))
        button(main, R.id.exo_next_show).performClick()
        uriWaited(main, "live") { it.endsWith("/live/101/index.m3u8") }
    }

    @Test
    fun aStreamThatCannotBeReachedToastsAndTheRetryTimerStartsTheChannelAgain() {
        val main = openMain()
        // The server answers get_url, then goes away before the player asks for the stream.
        main.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CHANNEL_UP))
        main.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_CHANNEL_UP))
        val looper = shadowOf(Looper.getMainLooper())
        val end = System.currentTimeMillis() + 15_000
        while (!AppGlobals.slink.contains("/live/102/index.m3u8?") && System.currentTimeMillis() < end) {
            if (looper.isIdle) Thread.sleep(2) else looper.runOneTask()
        }
        BackendStub.stop()
        try {
            assertTrue("reconnect toast", runUntil(60) { latestToast() == "Проблем с мрежата. Повторно свързване..." })
            assertTrue(player(main).playerError != null)
        } finally {
            BackendStub.start()
        }
        assertTrue("live again after the timer", runUntil(40) { player(main).playerError == null && player(main).playbackState == Player.STATE_READY })
        assertTrue(playingUri(main)!!.endsWith("/live/102/index.m3u8"))
    }

    @Test
    fun anExpiredLinkAStuckPlaylistAndFallingBehindTheLiveWindowStartTheChannelAgain() {
        addAacDecoder()
        val main = openMain()
        val data = backendData()
        fun againAfter(failed: Player) = player(main) !== failed && player(main).playbackState == Player.STATE_READY

        // An expired link answers 403: the app asks for a fresh link instead of giving up.
        data.addProperty("slink_ttl", -1)
        try {
            press(main, KeyEvent.KEYCODE_CHANNEL_UP)
            uriWaited(main, "Demo 2") { it.endsWith("/live/102/index.m3u8") }
            val expired = player(main)
            assertTrue("asked again after 403", runUntil(20) { player(main) !== expired })
        } finally {
            data.addProperty("slink_ttl", 3600)
        }
        assertTrue(ready(main))

        // The playlist stays the same while the player's clock runs on: it is stuck, and the channel starts again.
        val stuck = player(main)
        assertTrue("after a stuck playlist", runUntil(10, Duration.ofSeconds(1)) { againAfter(stuck) })

        // The player's clock stands still while the live window moves on past what it has loaded.
        val behind = player(main)
        Thread.sleep(70_000)
        assertTrue("after falling behind the live window", runUntil(20) { againAfter(behind) })
        assertTrue(playingUri(main)!!.endsWith("/live/102/index.m3u8"))
        assertNotEquals("Грешка в избрания канал/предаване! Моля превключете на друг/о!", latestToast())
    }

    @Test
    fun aLiveStreamThatEndsIsALostSignalAndTheRetryTimerStartsTheChannelAgain() {
        addAacDecoder()
        val main = openMain()
        assertTrue(ready(main))
        // Demo 1 goes off air, so its live playlist ends.
        val data = backendData()
        val demo1 = data.getAsJsonArray("channels")[0].asJsonObject
        data.getAsJsonObject("schedules").add("off_air", JsonArray())
        demo1.addProperty("schedule", "off_air")
        try {
            assertTrue("lost signal", runUntil(60, Duration.ofMillis(200)) { latestToast() == "Изгубен сигнал." })
        } finally {
            demo1.addProperty("schedule", "general")
        }
        val ended = player(main)
        assertTrue("live again after the timer", runUntil(20) { player(main) !== ended && player(main).playbackState == Player.STATE_READY })
        assertTrue(playingUri(main)!!.endsWith("/live/101/index.m3u8"))
    }

    @Test
    fun syncAndRememberedShowSeekToTheirTimeOnReady() {
        prefs.saveProgress = true
        prefs.syncRecordings = true
        prefs.controllerMoveAmountMs = 600_000
        val intent = logIn(start(LoginActivity::class.java))!!
        val screen = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        val main = screen.get()
        waitUntil(what = "first channel") { playingUri(main) != null }
        press(main, KeyEvent.KEYCODE_MEDIA_PREVIOUS)
        val a = uriWaited(main, "previous show", ::archive)
        assertTrue(ready(main))
        button(main, R.id.exo_ffwd).performClick()
        assertTrue(ready(main))
        val first = player(main)
        val at = first.currentPosition

        // Sync zap to the same channel finds the show by its time and seeks there.
        press(main, KeyEvent.KEYCODE_LAST_CHANNEL)
        assertTrue(runUntil(40) { player(main) !== first && player(main).playbackState == Player.STATE_READY })
        assertEquals(a, playingUri(main))
        assertTrue("${player(main).currentPosition} vs $at", player(main).currentPosition - at in 0L..5_000L)

        // Leaving saves the position; the next start plays that show from there.
        val saved = player(main).currentPosition
        screen.pause()
        val again = start(MainActivity::class.java, intent)
        waitUntil(what = "remembered show") { playingUri(again) != null }
        assertEquals(a, playingUri(again))
        assertTrue(runUntil(40) { player(again).currentPosition >= saved - 1_000 && ready(again) })
        assertEquals(0L, again.getSharedPreferences("rememberProgress", Context.MODE_PRIVATE).getLong("rememberShowId", 0))
    }
}
