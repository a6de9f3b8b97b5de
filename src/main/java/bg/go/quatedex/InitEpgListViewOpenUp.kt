/*
 * Reopens the selected channel's EPG list without fetching, scrolls up, hides loading and clears
 * isRequestInProgress.
 */
package bg.go.quatedex

private fun MainActivity.initEpgListViewOpenUp() {
    openEpgListView(channelList[channelListView.selectedItemPosition].channelId)
    focusAndScroll("up")
    Utils.hideLoading()
    isRequestInProgress = false
}
