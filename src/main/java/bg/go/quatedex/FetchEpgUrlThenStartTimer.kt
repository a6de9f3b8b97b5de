/*
 * Awaits the EPG URL fetch, and only afterward starts getEpgUrlWithTimer.
 */
package bg.go.quatedex

internal suspend fun MainActivity.fetchEpgUrlThenStartTimer() {
    EPGUtils.getEpgUrlSuspended()
    getEpgUrlWithTimer()
}
