/*
 * Works like loadEpgThenFocusDown but scrolls the opened EPG list up.
 */
package bg.go.quatedex

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MainActivity.loadEpgThenFocusUp() {
    Utils.showLoading(this)
    // Ensure list of EPG is loaded
    EPGUtils.getEpgSequentially(epgListDate)

    withContext(Dispatchers.Main) {
        // The list opens only after the fetch for epgListDate has returned.
        openEpgListView(channelList[currentChannelPosition].channelId)
        focusAndScroll("up")
        Utils.hideLoading()
        // Cleared after the loader is hidden.
        isRequestInProgress = false
    }

}
