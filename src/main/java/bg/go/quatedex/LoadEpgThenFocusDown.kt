/*
 * Shows the loader, awaits the EPG fetch, then does every UI step on the main dispatcher and
 * clears isRequestInProgress last.
 */
package bg.go.quatedex

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Load the EPG for epgListDate, open the EPG list of the channel at currentChannelPosition and scroll down
 */
suspend fun MainActivity.loadEpgThenFocusDown() {
    Utils.showLoading(this)
    // Ensure list of EPG is loaded
    EPGUtils.getEpgSequentially(epgListDate)

    withContext(Dispatchers.Main) {
        // currentChannelPosition must be a valid index into channelList, or this throws before the
        // loader is hidden.
        openEpgListView(channelList[currentChannelPosition].channelId)
        focusAndScroll("down")
        Utils.hideLoading()
        isRequestInProgress = false
    }

}
