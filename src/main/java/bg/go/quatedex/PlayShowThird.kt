/*
 * Uses the same flags and steps as playShowFirst: playShow is true, every other flag is false and
 * the category is empty.
 */
package bg.go.quatedex

import kotlin.jvm.internal.Ref

suspend fun MainActivity.playShowThird(channelIdOfSelectedShow: Ref.IntRef) {
    val url =Utils.getURL(
        channelIdOfSelectedShow.element, currentShowProgId,
        true, false, isFirst = false, isThird = false,isForScheduler=false,"")
    isLive = AppGlobals.isLiveShow
    isPinNeeded = AppGlobals.isPinNeeded
    checkAndPlay(url, isLive)
    isRequestInProgress = false
}
