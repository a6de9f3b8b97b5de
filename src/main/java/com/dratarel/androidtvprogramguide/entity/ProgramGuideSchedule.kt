package com.dratarel.androidtvprogramguide.entity

import org.threeten.bp.Instant

/**
 * One programme of a channel. A schedule without a program is a gap that fills the time between
 * programmes; it can be neither focused nor clicked.
 */
data class ProgramGuideSchedule<T>(
    val id: Long,
    val startsAtMillis: Long,
    val endsAtMillis: Long,
    val isClickable: Boolean,
    val displayTitle: String?,
    val program: T?,
    val channelId: Int,
    val isPast: Boolean,
    val channelRec: Int
) {
    /** True while the programme is on air: it started and has not ended yet. */
    val isCurrentProgram: Boolean
        get() = System.currentTimeMillis() in startsAtMillis until endsAtMillis

    companion object {
        fun <T> createScheduleWithProgram(
            id: Long,
            startsAt: Instant,
            endsAt: Instant,
            isClickable: Boolean,
            displayTitle: String?,
            program: T,
            channelId: Int,
            isPast: Boolean,
            channelRec: Int
        ) = ProgramGuideSchedule(
            id, startsAt.toEpochMilli(), endsAt.toEpochMilli(), isClickable, displayTitle, program,
            channelId, isPast, channelRec
        )

        fun <T> createGap(fromMillis: Long, toMillis: Long) =
            ProgramGuideSchedule<T>(-1, fromMillis, toMillis, false, null, null, 0, false, 0)
    }
}
