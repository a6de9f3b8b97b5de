package com.dratarel.androidtvprogramguide

import android.content.res.Resources
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dratarel.androidtvprogramguide.entity.ProgramGuideSchedule
import com.dratarel.androidtvprogramguide.util.ProgramGuideUtil

/**
 * One channel's programmes for the shown day, one cell each, as wide as its time span. Widths
 * come from the cells' start and end on the timeline, so all rows line up.
 */
class ProgramGuideListAdapter<T>(
    private val res: Resources,
    private val programGuideHolder: ProgramGuideHolder<*>,
    channelIndex: Int
) : RecyclerView.Adapter<ProgramGuideListAdapter.ProgramViewHolder>() {

    private val programManager = programGuideHolder.programGuideManager
    private val schedules = ArrayList<ProgramGuideSchedule<*>>(programManager.getSchedules(channelIndex))

    class ProgramViewHolder(val titleView: TextView) : RecyclerView.ViewHolder(titleView)

    override fun getItemCount() = schedules.size

    // ProgramGuideRowAdapter caps its shared pool for this view type, so the cells use it.
    override fun getItemViewType(position: Int) = R.layout.programguide_item_row

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ProgramViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.programguide_item_program, parent, false) as TextView
    )

    override fun onBindViewHolder(holder: ProgramViewHolder, position: Int) {
        val schedule = schedules[position]
        val cell = holder.titleView
        val isProgram = schedule.program != null
        cell.layoutParams.width = pxAt(schedule.endsAtMillis) - pxAt(schedule.startsAtMillis)
        cell.text = schedule.displayTitle
        cell.isFocusable = isProgram
        cell.isEnabled = isProgram
        cell.isActivated = isProgram && schedule.isCurrentProgram
        cell.isSelected = schedule.isPast
        cell.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) programGuideHolder.onScheduleSelectedInternal(schedule)
        }
        cell.setOnClickListener {
            if (schedule.isClickable) programGuideHolder.onScheduleClickedInternal(schedule)
        }
    }

    private fun pxAt(millis: Long) = ProgramGuideUtil.millisToPx(res, millis - programManager.dayStartMillis)

    /** Where the cell at position starts, in px from the start of the day. */
    fun startPxOf(position: Int) = pxAt(schedules[position].startsAtMillis)

    /** The cell under the point px from the start of the day. */
    fun positionAtPx(px: Int) = schedules.indices.lastOrNull { startPxOf(it) <= px } ?: 0

    /** Replaces the programme with the same id; false when this row has none. */
    fun updateProgram(program: ProgramGuideSchedule<*>): Boolean {
        val index = schedules.indexOfFirst { it.program != null && it.id == program.id }
        if (index < 0) return false
        schedules[index] = program
        notifyItemChanged(index)
        return true
    }
}
