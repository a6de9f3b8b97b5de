package com.dratarel.androidtvprogramguide.entity

import android.text.Spanned

interface ProgramGuideChannel {
    val id: String
    val name: Spanned?
    val imageUrl: String?
    /** 0 when the channel has no archive; the row then hides its replay icon. */
    val channelRec: Int
}
