/*
 * Runs as a suspend extension on MainActivity, and the EPG fetch for the current date is called
 * before both scheduling calls.
 */
package bg.go.quatedex

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Loads today's EPG, schedules the next loads and marks the initial load as done
suspend fun MainActivity.loadEpgAndSchedule() {
    EPGUtils.getEpgSequentially(Utils.getCurrentDateStr())
    getEpgUrlWithTimer()
    scheduleNextEpgLoad()
    // The completion flag is written on the main dispatcher, and only after every earlier step
    // returns.
    withContext(Dispatchers.Main) {
        isEpgInitialLoadComplete = true
    }
}
