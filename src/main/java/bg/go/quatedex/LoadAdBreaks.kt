/*
 * Loads ad breaks for progId and marks them on timeBar only when playback is not live and progId
 * is still the current show.
 */
package bg.go.quatedex

internal suspend fun MainActivity.loadAdBreaks(baseUrl: String, progId: Long) {
    val breaks = AdBreaks.load(baseUrl, progId)
    if (breaks.isNotEmpty() && !isLive && progId == currentShowProgId) {
        timeBar.setAdBreaks(breaks, getTotalDurationInMS())
    }
}
