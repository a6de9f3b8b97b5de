/*
 * Drives a TV guide screen with a channel list and a list of EPG entries for the day held in
 * epgListDate. Clicking an entry first settles which channel is meant. It then either schedules a
 * reminder or closes the guide and launches a coroutine fetch, picked from the show's date status
 * and its start and end times. Day navigation, by buttons or by D-pad at either end of the list,
 * moves epgListDate one day within a window around Utils.currentDateStr. A cached day in
 * AppGlobals.epgData is shown at once; otherwise an IO-dispatched load is launched.
 * isRequestInProgress is set before every launch and turns further navigation into a loading
 * indicator.
 */
package bg.go.quatedex

import android.view.KeyEvent
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.threeten.bp.LocalDate
import org.threeten.bp.format.DateTimeFormatter
import org.threeten.bp.format.DateTimeParseException
import org.threeten.bp.temporal.ChronoUnit

class MainActivity : AppCompatActivity(), AdapterView.OnItemSelectedListener,
    EpgFragment.MyCallback, OrderFragment.FragmentClosedListener, LifecycleObserver {
    /**
     * The lateinit fields must be assigned before any handler runs, or reading them throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var epgListView: ListView
    internal lateinit var channelListView: ListView
    private var epgAdapter: EpgAdapter? = null
    /**
     * Index into channelList of the channel whose guide is shown; on small screens the click
     * handler takes the channel from here, then rewrites it after every click.
     */
    internal var currentChannelPosition = 0
    /**
     * Holds the value currentChannelPosition had just before an EPG click overwrote it.
     */
    private var previousChannelPosition = 0
    internal lateinit var epgListDate: String
    internal lateinit var channelList: ArrayList<Channel>
    private var currentToast: Toast? = null
    /**
     * Set from the clicked EPG entry's id on every click that passes the validity checks, before
     * the reminder or fetch branch is chosen.
     */
    internal var currentShowProgId = 0L
    /**
     * Set true right before each coroutine launch; while true, day navigation calls
     * Utils.showLoading and leaves epgListDate unchanged.
     */
    internal var isRequestInProgress = false

    /**
     * Called when an item in the EPG list view is clicked. Handles the logic for
     * scheduling a reminder for a future show or loading a current or past show
     * based on its time and the selected channel's recording status.
     *
     * @param parent The AdapterView that was clicked (the epgListView).
     * @param view The view that was clicked.
     * @param position The position of the view in the adapter.
     * @param id The row id of the item that was clicked.
     */

    fun onEpgItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        // Without an adapter on either list there is nothing to resolve a click against, so an
        // error toast is shown and nothing else changes.
        if (epgAdapter == null || channelListView.adapter == null) {
            toastWith("Грешка в данните!")
            return
        }

        // The safe cast yields null both for a missing item and for one that is not an EPG, and
        // either case ends with a toast.
        val selectedEpgItem = epgAdapter?.getItem(position) as? EPG
        if (selectedEpgItem == null) {
            toastWith("Предаването НЕ е записано!")
            return
        }

        // On large screens the channel list keeps its own selection, so that wins;
        // INVALID_POSITION (-1) falls back to currentChannelPosition.
        val selectedPosition = if (getIsLargeScreen()) {
            // For large screens, use the currently selected channel from the list
            val selectedChannelPos = channelListView.selectedItemPosition
            if (selectedChannelPos != ListView.INVALID_POSITION) selectedChannelPos else currentChannelPosition
        } else {
            // For smaller screens, use the channel selected before opening the EPG
            currentChannelPosition
        }

        // Ensure selectedPosition is valid before using it
        if (selectedPosition < 0 || selectedPosition >= channelList.size) {
            // An out-of-range position returns silently, without a toast and without touching
            // currentShowProgId.
            return
        }

        currentShowProgId = selectedEpgItem.id
        val channelId = channelList[selectedPosition].channelId
        previousChannelPosition = currentChannelPosition
        // Find the index of the channel with the matching channelId to ensure correct selection
        currentChannelPosition = channelList.indexOfFirst { it.channelId == channelId }

        val showDateStr: String = selectedEpgItem.tv_date
        // Only a channelRec value of exactly 1 counts as recordable; any other value sends every
        // click to scheduleReminder.
        val isChannelRecordable: Boolean = channelList[selectedPosition].channelRec == 1
        // The EPG start and end fields are scaled by 1000 to match the millisecond value, e.g.
        // end_s 72000 becomes 72,000,000, and a larger todayHoursInMilliseconds marks the show
        // ended.
        val hasShowEnded: Boolean = Utils.todayHoursInMilliseconds > selectedEpgItem.end_s * 1000L
        val hasShowStarted: Boolean = Utils.todayHoursInMilliseconds > selectedEpgItem.start_s * 1000L
        val relativeDateStatus = Utils.kindOfDayOfSelectedShow(showDateStr)

        // If the channel is not recordable, always treat the show as if it's in the future and schedule a reminder.
        if (!isChannelRecordable) {
            scheduleReminder(selectedEpgItem, channelList[selectedPosition])
            return
        }

        // --- Logic for RECORDABLE channels from here ---
        when (relativeDateStatus) {
            // A status outside 0 to 3 matches no branch, so the click does nothing further.
            0 -> toastWith("Грешка при определяне на датата на предаването!") // Cannot determine date
            3 -> {
                // Future date, schedule reminder
                scheduleReminder(selectedEpgItem, channelList[selectedPosition])
            }

            1 -> {
                closeEpgList()
                // The flag is raised before the coroutine starts, so a navigation tap arriving
                // meanwhile already sees the request as running.
                isRequestInProgress = true
                lifecycleScope.launch(Dispatchers.Main) {
                    fetchShowUpcoming(channelId, this@MainActivity)
                }
            }

            2 -> { // Today's shows
                when {
                    // Ended is tested before started because an ended show has also started; the
                    // reverse order would route past shows to fetchShowStarted.
                    hasShowEnded -> {
                        // The show has already ended, treat it as a past/archive show
                        closeEpgList()
                        isRequestInProgress = true
                        lifecycleScope.launch(Dispatchers.Main) {
                            fetchShowEnded(channelId, this@MainActivity)
                        }
                    }
                    hasShowStarted -> {
                        // The show is currently live
                        closeEpgList()
                        isRequestInProgress = true
                        lifecycleScope.launch(Dispatchers.Main) {
                            fetchShowStarted(channelId, this@MainActivity)
                        }
                    }
                    else -> {
                        // The show is today but hasn't started yet, schedule reminder
                        scheduleReminder(selectedEpgItem, channelList[selectedPosition])
                    }
                }
            }
        }
    }

    /**
     * Called when the "Previous Day" button is clicked. Updates the EPG list
     * to show the programming guide for the day before the currently displayed day.
     * If the previous day's EPG data is not already loaded, it initiates a fetch request.
     *
     * @param view The View that was clicked, which is the "Previous Day" button.
     */
    fun onPreviousDayClick(view: View) {
        // The current list is moved to its top before the range check, so this scroll happens even
        // when the previous day is out of range.
        focusAndScroll("up")
        if (areDatesWithinRange(Utils.currentDateStr, incrementDateWith(-1))) {
            if (!isRequestInProgress) {
                // epgListDate is updated before the cache lookup, so the lookup and the launched
                // load both see the new day.
                epgListDate = incrementDateWith(-1)
                if (AppGlobals.epgData[epgListDate] == null) {
                    isRequestInProgress = true
                    lifecycleScope.launch(Dispatchers.IO) {
                        loadPreviousDayEpg(this@MainActivity)
                    }
                } else {
                    currentToast?.cancel()
                    // A cached day opens immediately; the selection then jumps to the last entry
                    // so the user lands next to the day just left.
                    openEpgListView(channelList[currentChannelPosition].channelId)
                    focusAndScroll("down")
                }
            } else {
                // A tap during a running request only shows the loading indicator and is not
                // queued.
                Utils.showLoading(this)
            }
        }
    }

    /**
     * OnClickListener for the "Next Day" button in the EPG view.
     *
     * @param view The View that was clicked (the "Next Day" button).
     */
    fun onNextDayClick(view: View) {
        focusAndScroll("down")
        if (areDatesWithinRange(Utils.currentDateStr, incrementDateWith(1))) {
            if (!isRequestInProgress) {
                epgListDate = incrementDateWith(1)
                if (AppGlobals.epgData[epgListDate] == null) {
                    isRequestInProgress = true
                    lifecycleScope.launch(Dispatchers.IO) {
                        loadNextDayEpg(this@MainActivity)
                    }
                } else {
                    // Unlike the previous-day path, no pending toast is cancelled here, and the
                    // selection lands on the first entry of the new day.
                    openEpgListView(channelList[currentChannelPosition].channelId)
                    focusAndScroll("up")
                }
            } else {
                Utils.showLoading(this)
            }
        }
    }

    /**
     * Intercepts D-pad presses only at the list edges to switch days, taking the channel from
     * channelListView's selection instead of currentChannelPosition.
     */
    fun onEpgKeyDown(view: View, keyCode: Int, event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN) {
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_UP -> {
                    // Only UP on the first entry switches days; returning true consumes the key
                    // even when the day is out of range, so focus stays in the list.
                    if (epgListView.selectedItemPosition == 0) {
                        if (areDatesWithinRange(Utils.currentDateStr, incrementDateWith(-1))) {
                            if (!isRequestInProgress) {
                                epgListDate = incrementDateWith(-1)
                                if (AppGlobals.epgData[epgListDate] == null) {
                                    isRequestInProgress = true
                                    lifecycleScope.launch(Dispatchers.IO) {
                                        loadPreviousDayEpgOnKey(this@MainActivity)
                                    }
                                } else {
                                    currentToast?.cancel()
                                    openEpgListView(channelList[channelListView.selectedItemPosition].channelId)
                                    focusAndScroll("down")
                                }
                            } else {
                                Utils.showLoading(this)
                            }
                        }
                        return true
                    }
                }

                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    // With 20 entries the last index is 19, so only a DOWN press at position 19
                    // moves to the next day.
                    val isLastItem = epgAdapter != null && epgListView.selectedItemPosition == epgAdapter?.count!! - 1
                    if (isLastItem) {
                        if (areDatesWithinRange(Utils.currentDateStr, incrementDateWith(1))) {
                            if (!isRequestInProgress) {
                                epgListDate = incrementDateWith(1)
                                if (AppGlobals.epgData[epgListDate] == null) {
                                    isRequestInProgress = true
                                    lifecycleScope.launch(Dispatchers.IO) {
                                        loadNextDayEpgOnKey(this@MainActivity)
                                    }
                                } else {
                                    openEpgListView(channelList[channelListView.selectedItemPosition].channelId)
                                    focusAndScroll("up")
                                }
                            } else {
                                Utils.showLoading(this)
                            }
                        }
                        return true
                    }
                }
            }
        }
        // Returning false off the edges lets the ListView move its selection normally.
        return false // For all other key events, let the default behavior proceed.
    }

    /**
     * Increments the current `epgListDate` by a specified number of days.
     *
     * This function parses the `epgListDate` string, adds the given `days`, and then
     * formats the new date back into a string.
     *
     * @param days The number of days to increment or decrement. Positive values move
     *             the date forward in time, while negative values move it backward.
     * @return The new date as a formatted string (e.g., "yyyy-MM-dd").
     */
    private fun incrementDateWith(days: Int) : String {
        val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd")
        // LocalDate handles month and year rollover, and a string not matching yyyy-MM-dd makes
        // parse throw DateTimeParseException to the caller.
        val date = LocalDate.parse(epgListDate, formatter)
        val newDate = date.plusDays(days.toLong())
        return newDate.format(formatter)
    }


    /**
     * Checks whether the second date lies from 8 days before to 1 day after the first; a parse
     * failure shows a toast and returns false.
     */
    fun areDatesWithinRange(dateStr1: String, dateStr2: String): Boolean {
        val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd")

        return try {
            val date1 = LocalDate.parse(dateStr1, formatter) // Today's date
            val date2 = LocalDate.parse(dateStr2, formatter) // Date after a change

            // between is negative when date2 is earlier; if epgListDate is already 8 days back,
            // one more day back gives -9 and is rejected.
            val daysBetween = ChronoUnit.DAYS.between(date1, date2)

            // Allowed range: from 8 days before date1 up to 1 day after it.
            daysBetween in -8..1
        } catch (e: DateTimeParseException) {
            toastWith("Грешка при определяне на датите!")
            false
        }
    }

    /**
     * Any direction other than "down" selects the first entry; with no adapter or an empty list,
     * selection and focus are left alone.
     */
    internal fun focusAndScroll(direciton: String) {
        if (epgAdapter != null && epgAdapter!!.count > 0) {
            val targetPosition = if (direciton == "down") epgAdapter!!.count - 1 else 0

            // Update the selection and scroll the ListView to the target item
            epgListView.setSelection(targetPosition)

            // Move focus to the EPG list
            epgListView.requestFocus()
        }
    }
}
