package bg.go.quatedex

import kotlin.jvm.internal.Ref

suspend fun MainActivity.loadAndPlayShowAgain(channelIdOfSelectedShow: Int) {
    // The arguments match loadAndPlayShow, so the request is the same.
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
    isLive = liveShow
    val pinNeeded = AppGlobals.isPinNeeded
    isPinNeeded = pinNeeded
    checkAndPlay(showUrl, liveShow)
    // The in-progress flag is cleared after checkAndPlay returns.
    isRequestInProgress = false
}
