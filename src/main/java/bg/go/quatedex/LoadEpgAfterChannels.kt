package bg.go.quatedex

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MainActivity.loadEpgAfterChannels() {
    // Today's EPG is fetched before the URL refresh is scheduled.
    EPGUtils.getEpgSequentially(Utils.getCurrentDateStr())
    // Refresh the EPG URL at 90% of its TTL (seconds to milliseconds)
    val ttlDelay = (AppGlobals.ttl * 0.9 * 1000).toLong()
    handlerForGetEpgUrl.postDelayed(runnableGetEpgUrl, ttlDelay)
    scheduleNextEpgLoad()

    withContext(Dispatchers.Main) {
        // The flag is set on the main thread, only after the fetch and scheduling finish.
        isEpgInitialLoadComplete = true
    }
}
