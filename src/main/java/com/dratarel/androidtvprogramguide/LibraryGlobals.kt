package com.dratarel.androidtvprogramguide

/**
 * State shared between the day tabs and the rows' previous/next-day dialogs. Tabs run 0..9.
 */
object LibraryGlobals {
    var lastSelectedTab = 0
    var goToPrevDay = false
    var goToNextDay = false
}
