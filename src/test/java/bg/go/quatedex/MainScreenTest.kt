package bg.go.quatedex

import android.view.KeyEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test

class MainScreenTest : TvTestSupport() {

    @Test
    fun loginOpensTheMainScreenPlayingTheFirstChannelAndChannelUpSwitches() {
        val main = openMain()
        val first = playingUri(main)
        assertEquals("Demo 1", text(main, R.id.top_channel_name))
        press(main, KeyEvent.KEYCODE_CHANNEL_UP)
        waitUntil(what = "next channel") { playingUri(main) != first }
        assertNotEquals(first, playingUri(main))
    }
}
