/*
 * Follows the same playback path as playShowFirst; the only difference is the URL flags.
 */
package bg.go.quatedex

import kotlin.jvm.internal.Ref

suspend fun MainActivity.playShowSecond(channelIdOfSelectedShow: Ref.IntRef) {
    // Both playShow and tvGuide are true here, unlike the other two variants.
    val url   =Utils.getURL(
        channelIdOfSelectedShow.element, currentShowProgId,
        true, true, isFirst = false, isThird = false,isForScheduler=false,
        categoryId = ""
    )

    isLive = AppGlobals.isLiveShow
    isPinNeeded = AppGlobals.isPinNeeded
    checkAndPlay( url, isLive)
    // Cleared last, once playback has been requested.
    isRequestInProgress = false
}
