package bg.go.quatedex

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MainActivity.loadEpgAfterChannels() {
    // Today's EPG is fetched before the URL refresh is scheduled.
    EPGUtils.getEpgSequentially(Utils.getCurrentDateStr())
    val ttl = AppGlobals.ttl
    // Refresh the EPG URL at 90% of its TTL (seconds to milliseconds)
    val ttlDelay = (ttl * 0.9 * 1000).toLong()
    val epgUrlRunnable = runnableGetEpgUrl
    handlerForGetEpgUrl.postDelayed(epgUrlRunnable, ttlDelay)
    schEpgNextLoad()

    withContext(Dispatchers.Main) {
        // The flag is set on the main thread, only after the fetch and scheduling finish.
        isEpgInitialLoadComplete = true
    }
}
