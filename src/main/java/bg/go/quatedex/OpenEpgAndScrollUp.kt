/*
 * Opens the current channel's EPG, scrolls focus up, hides the loading indicator and clears the
 * request flag.
 */
package bg.go.quatedex

suspend fun MainActivity.openEpgAndScrollUp() {
    openEpgListView(channelList[currentChannelPosition].channelId)
    focusAndScroll("up")
    Utils.hideLoading()
    isRequestInProgress = false
}
