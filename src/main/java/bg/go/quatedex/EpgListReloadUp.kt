/*
 * Awaits EPG data for epgListDate under a loading indicator, then refocuses upward on the main
 * dispatcher.
 */
package bg.go.quatedex

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MainActivity.reloadEpgListUp() {
    Utils.showLoading(this@reloadEpgListUp)
    EPGUtils.getEpgSequentially(epgListDate)
    withContext(Dispatchers.Main) {
        focusEpgChannelUp(this@reloadEpgListUp)
    }
}
