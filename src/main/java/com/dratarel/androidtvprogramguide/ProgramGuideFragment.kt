package com.dratarel.androidtvprogramguide

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.dratarel.androidtvprogramguide.entity.ProgramGuideChannel
import com.dratarel.androidtvprogramguide.entity.ProgramGuideSchedule
import com.dratarel.androidtvprogramguide.row.ProgramGuideRowAdapter
import com.dratarel.androidtvprogramguide.row.ProgramGuideRowGridView
import com.dratarel.androidtvprogramguide.util.ProgramGuideUtil
import com.google.android.material.tabs.TabLayout
import org.threeten.bp.LocalDate
import org.threeten.bp.LocalTime
import org.threeten.bp.format.DateTimeFormatter

/**
 * A programme guide: ten day tabs (tab 8 is today, tab 9 tomorrow) over one row per channel with
 * that channel's programmes of the chosen day laid out by time. The subclass loads a day in
 * requestingProgramGuideFor and hands it over with setData; the guide asks for today itself.
 */
abstract class ProgramGuideFragment<T> : Fragment(), ProgramGuideHolder<T> {

    companion object {
        /** The day tabs of the guide created last; the rows' dialogs select days through it. */
        lateinit var tabDays: TabLayout

        private const val DAY_TABS = 10
        private const val TODAY_TAB = 8
    }

    enum class State { Loading, Content }

    final override val programGuideManager = ProgramGuideManager<T>()

    final override var timelineRowScrollOffset = 0
        private set

    var currentDate: LocalDate = LocalDate.now()
        private set

    /** Cleared by the host to have the next data scrolled to the programme on air again. */
    var didScrollToBestProgramme = false

    private var isCompact = false
    private var rowAdapter: ProgramGuideRowAdapter? = null

    protected abstract fun requestingProgramGuideFor(localDate: LocalDate)

    protected abstract fun onScheduleClicked(programGuideSchedule: ProgramGuideSchedule<T>)

    /** Null when no programme is selected. */
    protected abstract fun onScheduleSelected(programGuideSchedule: ProgramGuideSchedule<T>?)

    /** The guide has no top menu of its own. */
    open fun isTopMenuVisible() = false

    open fun requestRefresh() = requestingProgramGuideFor(currentDate)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.programguide_fragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val today = LocalDate.now()
        currentDate = today
        LibraryGlobals.lastSelectedTab = TODAY_TAB
        tabDays = view.findViewById(R.id.programguide_days)
        for (i in 0 until DAY_TABS) {
            val day = today.plusDays((i - TODAY_TAB).toLong())
            tabDays.addTab(tabDays.newTab().setText(dayLabel(day, today)), i == TODAY_TAB)
        }
        tabDays.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                // Both flags are cleared here as well, or a stale one would turn the next
                // dialog's confirmation the wrong way.
                LibraryGlobals.lastSelectedTab = tab.position
                LibraryGlobals.goToPrevDay = false
                LibraryGlobals.goToNextDay = false
                currentDate = today.plusDays((tab.position - TODAY_TAB).toLong())
                setTabsEnabled(false)
                requestingProgramGuideFor(currentDate)
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {}

            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
        rowAdapter = ProgramGuideRowAdapter(requireContext(), this)
        view.findViewById<ProgramGuideGridView>(R.id.programguide_grid).adapter = rowAdapter
        applyLayout()
        setTabsEnabled(false)
        requestingProgramGuideFor(currentDate)
    }

    private fun dayLabel(day: LocalDate, today: LocalDate) = when (day) {
        today -> "Днес"
        today.plusDays(1) -> "Утре"
        today.minusDays(1) -> "Вчера"
        else -> day.format(DateTimeFormatter.ofPattern("dd.MM"))
    }

    /** Loading hides the rows; Content shows them, or a note when the day has no programme. */
    protected fun setState(state: State) {
        val view = view ?: return
        val isContent = state == State.Content
        view.findViewById<View>(R.id.programguide_grid).visibility = if (isContent) View.VISIBLE else View.INVISIBLE
        view.findViewById<View>(R.id.programguide_empty).visibility =
            if (isContent && !programGuideManager.hasPrograms) View.VISIBLE else View.GONE
    }

    /** One row per channel, in list order; a row holds newChannelEntries[channel.id]. */
    protected fun setData(
        newChannels: List<ProgramGuideChannel>,
        newChannelEntries: Map<String, List<ProgramGuideSchedule<T>>>,
        selectedDate: LocalDate
    ) {
        programGuideManager.setData(newChannels, newChannelEntries, selectedDate)
        if (!didScrollToBestProgramme) {
            // Half an hour before now, so the programme on air sits near the left edge.
            val seconds = (LocalTime.now().toSecondOfDay() - 1800).coerceAtLeast(0)
            timelineRowScrollOffset = ProgramGuideUtil.millisToPx(resources, seconds * 1000L)
            didScrollToBestProgramme = true
        }
        rowAdapter?.update()
        onScheduleSelected(null)
    }

    /** A tab that is not clickable keeps its focus, so focus does not jump into the rows. */
    protected fun setTabsEnabled(enabled: Boolean) {
        for (i in 0 until tabDays.tabCount) {
            tabDays.getTabAt(i)?.view?.isClickable = enabled
        }
    }

    /** Compact hides the detail area. It may come before the view exists; it is kept for it. */
    fun updateLayout(isCompact: Boolean) {
        this.isCompact = isCompact
        applyLayout()
    }

    private fun applyLayout() {
        view?.findViewById<View>(R.id.programguide_detail_container)?.visibility =
            if (isCompact) View.GONE else View.VISIBLE
    }

    @Suppress("UNCHECKED_CAST")
    final override fun onScheduleClickedInternal(schedule: ProgramGuideSchedule<*>) =
        onScheduleClicked(schedule as ProgramGuideSchedule<T>)

    @Suppress("UNCHECKED_CAST")
    final override fun onScheduleSelectedInternal(schedule: ProgramGuideSchedule<*>?) =
        onScheduleSelected(schedule as ProgramGuideSchedule<T>?)

    /** Takes the scrolled row's offset and moves the other rows on screen to it. */
    final override fun onRowScrolled(row: ProgramGuideRowGridView) {
        timelineRowScrollOffset = row.currentOffset()
        val grid = view?.findViewById<ViewGroup>(R.id.programguide_grid) ?: return
        for (i in 0 until grid.childCount) {
            val other = grid.getChildAt(i).findViewById<ProgramGuideRowGridView>(R.id.row)
            if (other !== row) other.resetScroll(timelineRowScrollOffset)
        }
    }
}
