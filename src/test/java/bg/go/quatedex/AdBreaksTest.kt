package bg.go.quatedex

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdBreaksTest {

    @Test
    fun parseKeepsValidBreaksInMillisecondsAndDropsTheRest() {
        val breaks = AdBreaks.parse(
            """{"breaks":[{"start":12.5,"end":40.25},{"start":50,"end":50},{"end":9},7,{"start":60,"end":90}]}"""
        )
        assertEquals(listOf(AdBreak(12500, 40250), AdBreak(60000, 90000)), breaks)
        assertEquals(emptyList<AdBreak>(), AdBreaks.parse("not json"))
        assertEquals(emptyList<AdBreak>(), AdBreaks.parse("{}"))
    }

    @Test
    fun skipTargetIsTheEndOfTheBreakHoldingThePosition() {
        val breaks = listOf(AdBreak(10_000, 20_000))
        assertEquals(20_000L, AdBreaks.skipTarget(breaks, 10_000))
        assertNull(AdBreaks.skipTarget(breaks, 19_000))
        assertNull(AdBreaks.skipTarget(breaks, 9_999))
    }
}
