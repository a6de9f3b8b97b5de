/*
 * Shows the loading indicator and awaits EPGUtils.getEpgSequentially for epgListDate. Then, on the
 * main thread, it reopens the selected channel's EPG list, scrolls down and clears
 * isRequestInProgress.
 */
package bg.go.quatedex

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MainActivity.initEpgListViewLoadDown() {
    Utils.showLoading(this)
    EPGUtils.getEpgSequentially(epgListDate)
    withContext(Dispatchers.Main) {
        openEpgListView(channelList[channelListView.selectedItemPosition].channelId)
        focusAndScroll("down")
        Utils.hideLoading()
        isRequestInProgress = false
    }
}
