package com.dratarel.androidtvprogramguide.util

import android.content.res.Resources
import com.dratarel.androidtvprogramguide.R
import org.threeten.bp.LocalDate

object ProgramGuideUtil {
    private const val HOUR_IN_MILLIS = 3_600_000L

    /** Today as yyyy-MM-dd, the form LocalDate.toString gives. */
    fun getCurrentDateStr(): String = LocalDate.now().toString()

    /** Width in px of a time span on the guide's timeline. */
    fun millisToPx(res: Resources, millis: Long): Int =
        (millis * res.getDimensionPixelSize(R.dimen.programguide_table_width_per_hour) / HOUR_IN_MILLIS).toInt()
}
