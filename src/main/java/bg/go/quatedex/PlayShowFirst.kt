/*
 * Builds a play URL for the selected channel and current programme, copies live and PIN state from
 * AppGlobals, then hands both to checkAndPlay.
 */
package bg.go.quatedex

import kotlin.jvm.internal.Ref

suspend fun MainActivity.playShowFirst(channelIdOfSelectedShow: Ref.IntRef) {
    // Only saved is true; begin and the other flags are false, with an empty findtime.
    val url  =  Utils.getURL(
        channelIdOfSelectedShow.element, currentShowProgId,
        saved = true, begin = false, prevcur = false, prevto = false,nextto=false,""
    )

    isLive = AppGlobals.isLiveShow
    isPinNeeded = AppGlobals.isPinNeeded
    checkAndPlay(url, isLive)
    // Cleared only after checkAndPlay returns.
    isRequestInProgress = false
}
