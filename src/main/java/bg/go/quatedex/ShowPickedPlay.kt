/*
 * Builds the URL for the picked programme and reads isLive and isPinNeeded from AppGlobals. Then
 * it calls checkAndPlay and clears isRequestInProgress.
 */
package bg.go.quatedex

internal suspend fun MainActivity.showPickedPlay(channelId: Int, progId: Long) {
    val url = Utils.getURL(channelId, progId, true, false, false,
        false, false, "")
    isLive = AppGlobals.isLiveShow
    isPinNeeded = AppGlobals.isPinNeeded
    checkAndPlay(url, isLive)
    isRequestInProgress = false
}
