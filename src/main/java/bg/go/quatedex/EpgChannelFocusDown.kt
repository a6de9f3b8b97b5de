/*
 * Reopens the selected channel's EPG list, focuses downward, then hides loading and clears
 * isRequestInProgress.
 */
package bg.go.quatedex

internal fun focusEpgChannelDown(activity: MainActivity) {
    activity.openEpgListView(
        activity.channelList[activity.channelListView.selectedItemPosition].channelId
    )
    activity.focusAndScroll("down")
    Utils.hideLoading()
    activity.isRequestInProgress = false
}
