/*
 * Uses the same flags and steps as playShowFirst: saved is true, every other flag is false and
 * findtime is empty.
 */
package bg.go.quatedex

import kotlin.jvm.internal.Ref

suspend fun MainActivity.playShowThird(channelIdOfSelectedShow: Ref.IntRef) {
    val url =Utils.getURL(
        channelIdOfSelectedShow.element, currentShowProgId,
        true, false, prevcur = false, prevto = false,nextto=false,"")
    isLive = AppGlobals.isLiveShow
    isPinNeeded = AppGlobals.isPinNeeded
    checkAndPlay(url, isLive)
    isRequestInProgress = false
}
