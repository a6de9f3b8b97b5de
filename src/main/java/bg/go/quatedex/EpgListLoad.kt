/*
 * Shows loading, awaits EPG data for epgListDate, then refreshes the list on the main dispatcher.
 */
package bg.go.quatedex

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MainActivity.loadEpgList() {
    Utils.showLoading(this@loadEpgList)
    EPGUtils.getEpgSequentially(epgListDate)
    withContext(Dispatchers.Main) { refreshEpgListOnMain(this@loadEpgList) }
}
