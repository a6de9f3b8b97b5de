package com.dratarel.androidtvprogramguide

import com.dratarel.androidtvprogramguide.entity.ProgramGuideSchedule
import com.dratarel.androidtvprogramguide.row.ProgramGuideRowGridView

/**
 * What the rows need from the guide. The rows hold it as ProgramGuideHolder<*>, so the hooks take
 * star-typed schedules.
 */
interface ProgramGuideHolder<T> {
    val programGuideManager: ProgramGuideManager<T>

    /** The horizontal scroll shared by all rows, in px from the start of the day. */
    val timelineRowScrollOffset: Int

    fun onScheduleClickedInternal(schedule: ProgramGuideSchedule<*>)
    fun onScheduleSelectedInternal(schedule: ProgramGuideSchedule<*>?)
    fun onRowScrolled(row: ProgramGuideRowGridView)
}
