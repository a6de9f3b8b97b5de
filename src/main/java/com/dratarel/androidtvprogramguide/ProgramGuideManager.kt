package com.dratarel.androidtvprogramguide

import com.dratarel.androidtvprogramguide.entity.ProgramGuideChannel
import com.dratarel.androidtvprogramguide.entity.ProgramGuideSchedule
import org.threeten.bp.LocalDate
import org.threeten.bp.ZoneId

/**
 * Holds the shown day: the channels in list order and, per channel, its programmes laid end to
 * end from the day's start to its end.
 */
class ProgramGuideManager<T> {

    interface Listener {
        fun onTimeRangeUpdated()
        fun onSchedulesUpdated()
    }

    private val channels = ArrayList<ProgramGuideChannel>()
    private val channelSchedules = ArrayList<List<ProgramGuideSchedule<T>>>()

    var dayStartMillis = 0L
        private set

    /** False when no channel has a single programme on the day. */
    var hasPrograms = false
        private set

    val channelCount: Int
        get() = channels.size

    fun getChannel(index: Int): ProgramGuideChannel? = channels.getOrNull(index)

    fun getSchedules(index: Int): List<ProgramGuideSchedule<T>> = channelSchedules[index]

    fun setData(
        newChannels: List<ProgramGuideChannel>,
        entries: Map<String, List<ProgramGuideSchedule<T>>>,
        date: LocalDate
    ) {
        val zone = ZoneId.systemDefault()
        dayStartMillis = date.atStartOfDay(zone).toInstant().toEpochMilli()
        val dayEndMillis = date.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()
        channels.clear()
        channels.addAll(newChannels)
        channelSchedules.clear()
        newChannels.mapTo(channelSchedules) { fillDay(entries[it.id].orEmpty(), dayEndMillis) }
        hasPrograms = channelSchedules.any { row -> row.any { it.program != null } }
    }

    /**
     * Sorts by start and cuts each programme to the day and to the end of the one before. A
     * programme that ends before it starts runs past midnight and ends with the day; one left
     * with no time is dropped. Holes become gaps.
     */
    private fun fillDay(list: List<ProgramGuideSchedule<T>>, dayEndMillis: Long): List<ProgramGuideSchedule<T>> {
        val row = ArrayList<ProgramGuideSchedule<T>>()
        var time = dayStartMillis
        for (schedule in list.sortedBy { it.startsAtMillis }) {
            val start = maxOf(schedule.startsAtMillis, time)
            val end = if (schedule.endsAtMillis < schedule.startsAtMillis) dayEndMillis
            else minOf(schedule.endsAtMillis, dayEndMillis)
            if (end <= start) continue
            if (start > time) row += ProgramGuideSchedule.createGap<T>(time, start)
            row += schedule.copy(startsAtMillis = start, endsAtMillis = end)
            time = end
        }
        if (time < dayEndMillis) row += ProgramGuideSchedule.createGap<T>(time, dayEndMillis)
        return row
    }
}
