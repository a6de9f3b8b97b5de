/*
 * Same flow as loadAndPlayShow, except that the fourth getURL flag is true; the request flag is
 * cleared only after checkAndPlay returns.
 */
package bg.go.quatedex

suspend fun MainActivity.loadAndPlayShowOnAir(channelIdOfSelectedShow: Int) {
    val showUrl = Utils.getURL(
        channelIdOfSelectedShow,
        currentShowProgId,
        true,
        true,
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
