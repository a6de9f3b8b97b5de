package bg.go.quatedex

import kotlin.jvm.internal.Ref

suspend fun MainActivity.loadAndPlayShowWithFlag(channelIdOfSelectedShow: Int) {
    // Same as loadAndPlayShow, except the fourth argument is true.
    val showUrl = Utils.getURL(
        channelIdOfSelectedShow,
        currentShowProgId,
        true,
        true,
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
