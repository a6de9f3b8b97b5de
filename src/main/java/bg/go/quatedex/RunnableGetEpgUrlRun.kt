/*
 * Awaits EPGUtils.getEpgUrlSuspended, and only after it returns calls getEpgUrlWithTimer.
 */
package bg.go.quatedex

private suspend fun MainActivity.runnableGetEpgUrlRun() {
    EPGUtils.getEpgUrlSuspended()
    getEpgUrlWithTimer()
}
