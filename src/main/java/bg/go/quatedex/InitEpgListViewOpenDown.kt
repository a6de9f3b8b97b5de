/*
 * Reopens the selected channel's EPG list without fetching, scrolls down, hides loading and clears
 * isRequestInProgress.
 */
package bg.go.quatedex

private fun MainActivity.initEpgListViewOpenDown() {
    openEpgListView(channelList[channelListView.selectedItemPosition].channelId)
    focusAndScroll("down")
    Utils.hideLoading()
    isRequestInProgress = false
}
