/*
 * Shows a day-by-day programme guide grid and turns a click on a programme into a reminder, a live
 * playback or an archive playback. requestingProgramGuideFor copies the channel list and EPG data
 * from AppGlobals, loads a missing day through EPGUtils inside a lifecycle coroutine, and then
 * calls afterGetEpg. afterGetEpg builds that day's schedules with createChannelMap, caches them
 * per date and hands them to setData. channels and channelsRec must be filled by
 * requestingProgramGuideFor before createChannelMap or a click handler runs. Inside the build
 * loop, showInfoStartTime is set just before createSchedule reads it.
 */
package bg.go.quatedex

import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Spanned
import android.text.SpannedString
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.dratarel.androidtvprogramguide.ProgramGuideFragment
import com.dratarel.androidtvprogramguide.ProgramGuideGridView
import com.dratarel.androidtvprogramguide.R
import com.dratarel.androidtvprogramguide.entity.ProgramGuideChannel
import com.dratarel.androidtvprogramguide.entity.ProgramGuideSchedule
import com.dratarel.androidtvprogramguide.util.ProgramGuideUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.threeten.bp.LocalDate
import org.threeten.bp.LocalTime
import org.threeten.bp.ZoneId
import org.threeten.bp.ZonedDateTime
import org.threeten.bp.format.DateTimeFormatter

class EpgFragment : ProgramGuideFragment<EpgFragment.SimpleProgram>() {

    /**
     * Gives focus back to the root view, so D-pad input lands in the guide again when the screen
     * returns.
     */
    override fun onResume() {
        super.onResume()
        view?.requestFocus()
    }

    /**
     * Holds one entry per channel, with the Int channelId turned into a String. A click that
     * arrives before the first request reaches an uninitialised lateinit and throws.
     */
    private lateinit var channels: List<SimpleChannel>

    /**
     * Holds the schedules for the day being shown, keyed by channel id String. createChannelMap
     * replaces it on success; when it fails, the map keeps the previous day's value.
     */
    private var channelMap = mutableMapOf<String, List<ProgramGuideSchedule<SimpleProgram>>>()
    /**
     * Keyed first by date String, then by Int channel id. requestingProgramGuideFor reassigns it
     * from AppGlobals.epgData on every request.
     */
    private var epgData = mutableMapOf<String, MutableMap<Int, ArrayList<EPG>>>()
    /**
     * Caches each built day by date String. Nothing here removes entries, so a refresh reuses the
     * past flags that were computed when the day was first built.
     */
    private val channelMapDates = mutableMapOf<String, MutableMap<String, List<ProgramGuideSchedule<SimpleProgram>>>>()
    private lateinit var channelList: ArrayList<Channel>
    /**
     * Maps a channel id String to its channelRec value. A value above 0 is the only case in which
     * createChannelMap marks programmes as past.
     */
    private val channelsRec = mutableMapOf<String, Int>()

    /**
     * Works out the action for a click. If channelRec > 0 and the programme ended today or on an
     * earlier day, the archive plays. A current programme plays live. A programme that has not
     * started gets a reminder. Anything else shows a toast.
     */
    override fun onScheduleClicked(programGuideSchedule: ProgramGuideSchedule<SimpleProgram>) {
        val clickedProgram = programGuideSchedule.program
        val chId = programGuideSchedule.channelId
        val chName = channels.find {
            it.id == chId.toString()
        }?.name.toString()
        if (clickedProgram == null) {
            Log.w(TAG, "Unable to open schedule!")
            return
        }
        val today = ProgramGuideUtil.getCurrentDateStr()

        val pastProg: Boolean
        if (programGuideSchedule.channelRec > 0) {
            // The date Strings are compared as text. This matches date order only when both are in
            // the yyyy-MM-dd form that LocalDate.toString gives.
            pastProg = (today == currentDate.toString() &&
                    System.currentTimeMillis() > programGuideSchedule.endsAtMillis) ||
                    currentDate.toString() < Utils.getCurrentDateStr()
        } else {
            pastProg = false
        }

        if (!pastProg && !programGuideSchedule.isCurrentProgram) {// future program
            // This branch is reached with a start time already in the past only when pastProg is
            // false, i.e. an ended programme on a channel whose channelRec is 0.
            if (System.currentTimeMillis() < programGuideSchedule.startsAtMillis) {
                scheduleReminder(
                    programGuideSchedule,
                    chName,
                    chId,
                    programGuideSchedule.channelRec
                )
            } else {
                Toast.makeText(
                    requireContext(), "Предаването НЕ е записано.", Toast.LENGTH_SHORT
                ).show()
            }
        } else {
            if (programGuideSchedule.isCurrentProgram) {//if current (the start is in the past and end time in the future)
                // Builds the URL with saved false and passes liveShow true. The back stack is
                // popped even when callback is null.
                lifecycleScope.launch(Dispatchers.Main) {
                    callback?.let {
                        val progId = programGuideSchedule.id
                        val liveUrl = Utils.getURL(
                            chId, progId,
                            saved = false,
                            begin = false,
                            prevcur = false,
                            prevto = false,
                            nextto = false,
                            findtime = ""
                        )
                        it.onStreamUrlReady(liveUrl, chId, progId, true)
                    }
                    parentFragmentManager.popBackStack()
                }


            } else {//watch show archive
                // Uses the same flow as the live branch, but with saved true and liveShow
                // false, so the host treats the URL as an archive.
                lifecycleScope.launch(Dispatchers.Main) {
                    callback?.let {
                        val progId = programGuideSchedule.id
                        val archive = Utils.getURL(
                            chId, progId,
                            saved = true,
                            begin = false,
                            prevcur = false,
                            prevto = false,
                            nextto = false,
                            findtime = ""
                        )
                        it.onStreamUrlReady(archive, chId, progId, false)
                    }
                    parentFragmentManager.popBackStack()
                }

            }
        }
    }


    /**
     * A null selection clears all three detail fields, because each safe call then yields null
     * text.
     */
    override fun onScheduleSelected(programGuideSchedule: ProgramGuideSchedule<SimpleProgram>?) {
        val title = view?.findViewById<TextView>(R.id.programguide_detail_title)
        title?.text = programGuideSchedule?.displayTitle
        val metadata = view?.findViewById<TextView>(R.id.programguide_detail_metadata)
        metadata?.text = programGuideSchedule?.program?.metadata
        val description =
            view?.findViewById<TextView>(R.id.programguide_detail_description)
        description?.text = programGuideSchedule?.program?.description
    }


    /**
     * Keeps the guide's top menu hidden.
     */
    override fun isTopMenuVisible() = false

    /**
     * Set by the host. While it is null, play clicks only close the guide.
     */
    var callback: StreamCallback? = null

    interface StreamCallback {
        fun onStreamUrlReady(
            url: String,
            currentChanId: Int,
            currentProgId: Long,
            liveShow: Boolean
        )
    }

    /**
     * Carries channelRec into the guide's channel entity, where the click handler reads it back
     * through the schedule.
     */
    data class SimpleChannel(
        override val id: String,
        override val name: Spanned?,
        override val imageUrl: String?,
        override val channelRec: Int
    ) : ProgramGuideChannel

    /**
     * metadata holds the formatted start-time line shown in the detail panel.
     */
    data class SimpleProgram(
        val id: String,
        val description: String,
        val metadata: String
    )

    /**
     * Suspends for one second on the IO dispatcher, logs the thread it ran on, and returns 6.
     */
    suspend fun fetchSixAfterDelay(): Int {
        return withContext(Dispatchers.IO) {
            delay(1_000)
            Log.w("how_long", "a() ${Thread.currentThread().id} ${Thread.currentThread().name} has run")
            6
        }
    }

    /**
     * Returns false when the day is missing from epgData or has no channels, leaving channelMap as
     * it was. Otherwise it sets channelMap from the cache or from a fresh build and returns true.
     */
    private fun createChannelMap(dt: String): Boolean {

        Log.w("how_long", "createChannelMap() ${Thread.currentThread().id} ${Thread.currentThread().name} has run")
        val dayEpg = epgData[dt]
        Log.w("how_long", "after dayEpg")
        if (dayEpg == null) {
            Log.w("how_long", "dayEpg == null")
            return false
        }
        if (dayEpg.isEmpty()) {
            Log.w("how_long", "dayEpg.isEmpty()")
            return false
        }
        // Read once, so every entry of the build is compared against the same instant through
        // prog.end_s.
        val nowSecs = Utils.getNowSecs()

        channelMap =
            if (channelMapDates[dt] != null) {
                channelMapDates[dt]!!
            } else {
                val newMap = mutableMapOf<String, List<ProgramGuideSchedule<SimpleProgram>>>()
                for ((channel, epg) in dayEpg) {//cycling through channels
                    val programs = mutableListOf<ProgramGuideSchedule<SimpleProgram>>()
                    val chRec = channelsRec[channel.toString()]

                    // The text start time is used only for showInfoStartTime, that is for the
                    // metadata line. Grid positions come from start_s and end_s.
                    epg.forEach { prog ->//cycling through channel shows
                        val startTime = ZonedDateTime.of(
                            LocalDate.parse(dt),
                            LocalTime.parse(prog.start),
                            ZoneId.systemDefault()
                        )
                        showInfoStartTime = startTime
                        val startS = ZonedDateTime.of(
                            LocalDate.parse(dt),
                            LocalTime.parse(Utils.convertSecondsToHHMM(prog.start_s)),
                            ZoneId.systemDefault()
                        )
                        // An end_s of 86400 is clamped to 86399 so that the value stays inside one
                        // day, because LocalTime only covers times before the next midnight.
                        val endS = ZonedDateTime.of(
                            LocalDate.parse(dt),
                            LocalTime.parse(Utils.convertSecondsToHHMM( if (prog.end_s==86400) 86399 else prog.end_s)),
                            ZoneId.systemDefault()
                        )
                        // determine if end time has passed based on record and current date
                        val past: Boolean = if (chRec != null && chRec > 0) {
                            // For today, an entry is past once nowSecs exceeds its end_s. Every
                            // entry on an earlier day is past, and none on a later day is.
                            if (dt == Utils.getCurrentDateStr()) {
                                nowSecs > prog.end_s
                            } else {
                                dt < Utils.getCurrentDateStr()
                            }
                        } else
                            false
                        // end determine if end time has passed based on record and current date
                        val schedule = createSchedule(
                            prog.title,
                            startS,
                            endS,
                            prog.description,
                            prog.id.toString(),
                            channel,
                            past,
                            if (chRec != null && chRec > 0) 1 else 0
                        )
                        programs += schedule
                    }
                    // Keyed with channel.toString() so the key matches SimpleChannel.id.
                    newMap[channel.toString()] = programs.toList()
                }
                // Stored so that later requests for the same date skip the parsing loop.
                channelMapDates[dt] = newMap
                newMap
            }
        return true
    }

    /**
     * Called by the guide for a chosen day and by requestRefresh. The MainActivity cast throws if
     * the fragment is hosted elsewhere, and the !! throws if AppGlobals.channelList is null.
     */
    override fun requestingProgramGuideFor(localDate: LocalDate) {
        setState(State.Loading)
        (activity as MainActivity).showProgressBar(true)

        Log.w("how_long", "1")
        channelList = AppGlobals.channelList!!
        epgData = AppGlobals.epgData
        channels = channelList.map { channel ->
            SimpleChannel(
                channel.channelId.toString(),
                SpannedString(channel.channelName),
                channel.channelLogo,
                channel.channelRec,
            )
        }
        Log.w("how_long", "before GlobalScope.launch ${Thread.currentThread().id} has run")
        // Cleared before it is refilled, so channels dropped from the list lose their record flag.
        channelsRec.clear()

        channelList.forEach {
            channelsRec[it.channelId.toString()] = it.channelRec
        }

        // Runs on the main thread. When the day is absent or empty it suspends on
        // EPGUtils.getEpgSequentially first; either path ends in afterGetEpg.
        lifecycleScope.launch(Dispatchers.Main) {
            val dayEpg = epgData[localDate.toString()]
            if (dayEpg == null || dayEpg.isEmpty()) {//if not find in AppGlobals
                EPGUtils.getEpgSequentially(localDate.toString())
            } else {
                afterGetEpg(localDate)
                return@launch
            }
            Log.w("how_long", "before createChannelMap ${Thread.currentThread().id} has run")
            
            afterGetEpg(localDate)
        }
        // Dispatchers.Main queues the coroutine rather than running it in place, so when this
        // method is called on the main thread this log comes before the coroutine body.
        Log.w("how_long", "after lifecycleScope.launch(Dispatchers.Main) ${Thread.currentThread().id} ${Thread.currentThread().name} has run")

    }

    /**
     * Returns early when the fragment is no longer attached, since the MainActivity cast and the
     * view calls below need a host after the suspension.
     */
    private fun afterGetEpg(dt: LocalDate) {
        if (!isAdded || activity == null) return
        val hasDay = createChannelMap(dt.toString())
        Log.w("how_long", "after createChannelMap ${Thread.currentThread().id} ${Thread.currentThread().name} has run")
        setData(channels, channelMap, dt)

        (activity as MainActivity).showProgressBar(false)
        // Records the first load duration only once: a value of 0 means it has not been measured
        // yet. For example, a start of 1000 ms and an end of 3500 ms store 2500.
        Handler(Looper.getMainLooper()).post {
            if (AppGlobals.epgLoadTime == 0) {
                AppGlobals.epgLoadEndTime = System.currentTimeMillis()
                AppGlobals.epgLoadTime =
                    (AppGlobals.epgLoadEndTime - AppGlobals.epgLoadStartTime).toInt()
            }
        }

        // Both branches set Content, so an empty or failed day shows the guide's empty content
        // rather than an error.
        if (channels.isEmpty() || !hasDay) {
            setState(State.Content)//show no program when state content
            Log.w("how_long", "channels.isEmpty()")
        } else {
            setState(State.Content)
            Log.w("how_long", "4")
        }

        // Enables the day tabs again and moves focus to the selected tab.
        setTabsEnabled(true)
        tabDays.getTabAt(tabDays.selectedTabPosition)?.view?.requestFocus()
    }

    /**
     * The metadata comes from showInfoStartTime rather than from startTime, so the caller must set
     * that field first. epgId.toLong() throws NumberFormatException for a non-numeric id.
     */
    private fun createSchedule(
        scheduleName: String,
        startTime: ZonedDateTime,
        endTime: ZonedDateTime,
        showDescription: String,
        epgId: String,
        channelId: Int,
        pastProgram: Boolean,
        channelRec: Int
    ): ProgramGuideSchedule<SimpleProgram> {
        val dateTimeFormatter =
            DateTimeFormatter.ofPattern("'Започва в' HH:mm")
        val metadata = dateTimeFormatter.format(showInfoStartTime)

        return ProgramGuideSchedule.createScheduleWithProgram(
            epgId.toLong(),
            startTime.toInstant(),
            endTime.toInstant(),
            true,
            scheduleName,
            SimpleProgram(
                epgId, showDescription, metadata
            ), channelId, pastProgram, channelRec
            )
    }

    /**
     * Reloads the current day. A day already in channelMapDates is served from the cache.
     */
    override fun requestRefresh() {
        requestingProgramGuideFor(currentDate)
    }


    companion object {
        private val TAG = EpgFragment::class.java.name
    }

    /**
     * Written in the createChannelMap loop and read by createSchedule. Reading it before any build
     * throws UninitializedPropertyAccessException.
     */
    lateinit var showInfoStartTime: ZonedDateTime

    /**
     * Masks screenLayout down to its size bits and treats LARGE and XLARGE as large.
     */
    private fun getIsLargeScreen(): Boolean {
        val screenSize = resources.configuration.screenLayout and
            Configuration.SCREENLAYOUT_SIZE_MASK
        return screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE ||
            screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE
    }

    /**
     * On small screens it shows up and down buttons that move grid focus. If focusFind throws, for
     * example when no child has focus, focus falls back to the first grid child.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Only run for small screens
        if (!getIsLargeScreen()) {
            val goUpInEPG = view.findViewById<Button>(R.id.goUpInEPG)
            val goDownInEPG = view.findViewById<Button>(R.id.goDownInEPG)
            goUpInEPG.visibility = View.VISIBLE
            goDownInEPG.visibility = View.VISIBLE
            val programGuideGridView =
                view.findViewById<ProgramGuideGridView>(R.id.programguide_grid)
            goUpInEPG.setOnClickListener {
                try {
                    programGuideGridView.focusFind(programGuideGridView.currentFocusedChild, View.FOCUS_UP)
                        ?.requestFocus()
                } catch (e: Exception) {
                    programGuideGridView.getChildAt(0)?.requestFocus()
                }
            }
            goDownInEPG.setOnClickListener {
                try {
                    programGuideGridView.focusFind(programGuideGridView.currentFocusedChild, View.FOCUS_DOWN)
                        ?.requestFocus()
                } catch (e: Exception) {
                    programGuideGridView.getChildAt(0)?.requestFocus()
                }
            }
        }
    }

    /**
     * Returns without saving anything when the schedule has no program. The millisecond times are
     * divided by 1000 and truncated, so 90_500 ms is stored as 90.
     */
    private fun scheduleReminder(
        schedule: ProgramGuideSchedule<SimpleProgram>,
        channelName: String,
        channelId: Int,
        channelRec: Int
    ) {
        val id = schedule.program?.id?.toLong() ?: return
        val context = requireContext()
        val store = ReminderStore(context)
        store.save(
            Reminder(
                progId = id,
                channelId = channelId,
                channelName = channelName,
                showName = schedule.displayTitle ?: "",
                startS = schedule.startsAtMillis / 1000,
                endS = schedule.endsAtMillis / 1000,
                isRecorded = channelRec
            )
        )
        Toast.makeText(
            requireContext(), "Ще бъдете уведомени, когато предаването е достъпно", Toast.LENGTH_LONG
        ).show()
    }


}
