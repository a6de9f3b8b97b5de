package bg.go.quatedex

/** One ad-break interval on the program timeline: [startMs, endMs). */
data class AdBreak(val startMs: Long, val endMs: Long)
