package bg.go.quatedex

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MainActivity.showEpgAndScrollDown() {
    Utils.showLoading(this)
    // The EPG for epgListDate is loaded off the main thread before the list opens.
    EPGUtils.getEpgSequentially(epgListDate)

    withContext(Dispatchers.Main) {
        // Throws if currentChannelPosition is outside channelList.
        val channel = channelList[currentChannelPosition]
        openEpgListView(channel.channelId)
        focusAndScroll("down")
        Utils.hideLoading()
        isRequestInProgress = false
    }
}
