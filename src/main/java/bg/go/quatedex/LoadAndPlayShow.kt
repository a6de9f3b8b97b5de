/*
 * Builds a URL for the current programme on the chosen channel, copies the live and PIN flags from
 * AppGlobals, plays it, then clears the request flag.
 */
package bg.go.quatedex

suspend fun MainActivity.loadAndPlayShow(channelIdOfSelectedShow: Int) {
    val showUrl = Utils.getURL(
        channelIdOfSelectedShow,
        currentShowProgId,
        true,
        false,
        false,
        false,
        false,
        ""
    )
    isLive = AppGlobals.isLiveShow
    isPinNeeded = AppGlobals.isPinNeeded
    checkAndPlay(showUrl, isLive)
    isRequestInProgress = false
}
