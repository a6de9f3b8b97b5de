package bg.go.quatedex

import kotlin.jvm.internal.Ref

suspend fun MainActivity.loadAndPlayShow(channelIdOfSelectedShow: Int) {
    // The cast throws if getURL returns anything other than a String.
    val showUrl = Utils.getURL(
        channelIdOfSelectedShow,
        currentShowProgId,
        true,
        false,
        false,
        false,
        false,
        ""
    ) as String
    val liveShow = AppGlobals.isLiveShow
    // Live and PIN state are copied from globals before checkAndPlay.
    isLive = liveShow
    val pinNeeded = AppGlobals.isPinNeeded
    isPinNeeded = pinNeeded
    checkAndPlay(showUrl, liveShow)
    // The in-progress flag is cleared after checkAndPlay returns.
    isRequestInProgress = false
}
