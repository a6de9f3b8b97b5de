/*
 * Follows the same playback path as playShowFirst; the only difference is the URL flags.
 */
package bg.go.quatedex

import kotlin.jvm.internal.Ref

suspend fun MainActivity.playShowSecond(channelIdOfSelectedShow: Ref.IntRef) {
    // Both saved and begin are true here, unlike the other two variants.
    val url   =Utils.getURL(
        channelIdOfSelectedShow.element, currentShowProgId,
        true, true, prevcur = false, prevto = false,nextto=false,
        findtime = ""
    )

    isLive = AppGlobals.isLiveShow
    isPinNeeded = AppGlobals.isPinNeeded
    checkAndPlay( url, isLive)
    // Cleared last, once playback has been requested.
    isRequestInProgress = false
}
