/*
 * The upward twin of the load-down path: it awaits EPGUtils.getEpgSequentially for epgListDate.
 * Then, on the main thread, it reopens the list, scrolls up and clears the request flag.
 */
package bg.go.quatedex

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MainActivity.initEpgListViewLoadUp() {
    Utils.showLoading(this)
    EPGUtils.getEpgSequentially(epgListDate)
    withContext(Dispatchers.Main) {
        openEpgListView(channelList[channelListView.selectedItemPosition].channelId)
        focusAndScroll("up")
        Utils.hideLoading()
        isRequestInProgress = false
    }
}
