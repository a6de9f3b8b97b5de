/*
 * Opens a channel's programme list from AppGlobals.epgData, which is keyed first by date and then
 * by channel id. When nothing is found, it shows a toast and sets shouldContinueFocus. When
 * areDatesWithinRange accepts today's date and the date from incrementDateWith(-1), and that date
 * has no data yet, the data is fetched on the IO dispatcher and openEpgListViewUi then runs on the
 * main thread. Showing and closing keep isEpgListOpen in step with the visibility of the list and
 * its buttons. getBaseUrl trims a URL.
 */
package bg.go.quatedex

import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.lifecycleScope
import java.text.SimpleDateFormat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// This file shows part 4 of 16 of the MainActivity class. This part opens the EPG list for a channel,
// shows and closes it, and builds a base URL from a URL. It uses these members declared in other parts:
//   private fun incrementDateWith(amount: Int): String
//   fun areDatesWithinRange(dateStr1: String, dateStr2: String): Boolean
//   val isEpgListChecked: Boolean
//   fun toastWith(message: String)
//   val isLargeScreen: Boolean
class MainActivity : AppCompatActivity(), AdapterView.OnItemSelectedListener,
    EpgFragment.MyCallback,
    OrderFragment.FragmentClosedListener,
    LifecycleObserver {

    internal lateinit var channelListView: ListView
    private lateinit var epgAdapter: EpgAdapter
    internal lateinit var epgListView: ListView
    private var isEpgListOpen = false
    /**
     * Set to true only when openEpgListView finds no programmes to show.
     */
    private var shouldContinueFocus = false
    internal var isEpgInitialLoadComplete = false
    private lateinit var goUpInEpgList: Button
    private lateinit var goDownInEpgList: Button
    /**
     * Set to true just before the background fetch in openEpgListView is launched.
     */
    internal var isRequestInProgress = false
    internal var epgListDate: String? = null

    fun openEpgListView(channelId: Int) {
        // When isEpgListChecked is false, the method returns and nothing changes.
        if (!isEpgListChecked){
            return
        }
        // A null epgListDate, or a missing date or channel entry, leaves list null, so the empty
        // branch below handles it.
        val programsForDate = AppGlobals.epgData[epgListDate]
        val list = programsForDate?.get(channelId)

        // Check if there are any programs for the selected channel
        if (list.isNullOrEmpty()) {
            // Before the initial load completes, the toast asks the user to try later; after it,
            // both lookups are logged and the toast reports that the channel has no list.
            if (!isEpgInitialLoadComplete) {
                toastWith("Листа с предавания са в процес на зареждане!\nПробвайте пак по-късно!")
            } else {
                Log.e("problem", list.toString())
                Log.e("problem", programsForDate.toString())
                toastWith("Лист с предавания за този канал НЯМА!")
            }
            shouldContinueFocus = true
            return
        }

        val bool = areDatesWithinRange(
            Utils.currentDateStr, incrementDateWith(-1)
        )
        if (bool) {
            val programs2 = AppGlobals.epgData[incrementDateWith(-1)]
            if (programs2 == null) {
                isRequestInProgress = true
                lifecycleScope.launch(Dispatchers.IO) {
                    EPGUtils.getEpgSequentially(incrementDateWith(-1))
                    // Switching back to Main means openEpgListViewUi runs on the main thread, and
                    // only after getEpgSequentially returns.
                    withContext(Dispatchers.Main) {
                        openEpgListViewUi(context = this@MainActivity)
                    }
                }
            }
        }
        // The !! cannot fail, because the null-or-empty case returned above. The list is shown at
        // once, without waiting for the fetch.
        epgAdapter = EpgAdapter(this, list!!)
        epgListView.adapter = epgAdapter
        showEpgListView()

        val currentTime = Utils.getCurrentTime()

        // Each entry's start and end times are joined to epgListDate, giving "yyyy-MM-dd HH:mm". A
        // programme matches only when the current time lies strictly between them, so a start
        // exactly equal to now is not picked. The index stays -1 when nothing matches.
        var currentProgramIndex = -1
        for (i in list.indices) {
            val program = list[i]
            val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm")
            val startTime = dateFormat.parse(epgListDate + " " + program.start)
            val endTime = dateFormat.parse(epgListDate + " " + program.end)
            if (currentTime.after(startTime) && currentTime.before(endTime)) {
                currentProgramIndex = i
                break
            }
        }

        // Auto focus on the current program if found
        if (currentProgramIndex != -1) {
            epgListView.setSelection(currentProgramIndex)
        } else {
            // If current program not found, focus on the first item
            if (list.isNotEmpty()) {
                epgListView.setSelection(0)
            }
        }
    }

    private fun showEpgListView() {
        isEpgListOpen = true
        epgListView.visibility = View.VISIBLE
        // The up/down buttons appear only when isLargeScreen is false.
        if (!isLargeScreen) {
            goUpInEpgList.visibility = View.VISIBLE
            goDownInEpgList.visibility = View.VISIBLE
        }
        epgListView.requestFocus()
    }

    private fun closeEpgList() {
        isEpgListOpen = false
        // The isInitialized checks let closeEpgList run before the views are assigned, without an
        // UninitializedPropertyAccessException.
        if (this::epgListView.isInitialized) {
            epgListView.visibility = View.GONE
        }
        if (this::goUpInEpgList.isInitialized) {
            goUpInEpgList.visibility = View.GONE
        }
        if (this::goDownInEpgList.isInitialized) {
            goDownInEpgList.visibility = View.GONE
        }
        if (this::channelListView.isInitialized) {
            channelListView.requestFocus()
        }
    }

    fun getBaseUrl(url: String): String {
        // Keeps the scheme, the host and the first two path segments
        val regex = Regex("^(https?://[^/]+/[^/]+/[^/]+)")
        // With three path segments, the URL is cut after the second segment. With fewer than two
        // segments, or a scheme other than http or https, nothing matches and the result is an
        // empty string.
        return regex.find(url)?.value ?: ""
    }
}
