package com.dratarel.androidtvprogramguide

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/** The vertical list of channel rows. */
class ProgramGuideGridView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : RecyclerView(context, attrs, defStyle) {

    /** The last focused view inside the grid; kept after focus leaves the grid. */
    var currentFocusedChild: View? = null
        private set

    init {
        layoutManager = LinearLayoutManager(context)
        itemAnimator = null
    }

    override fun requestChildFocus(child: View?, focused: View?) {
        super.requestChildFocus(child, focused)
        currentFocusedChild = focused
    }

    /** Up and down move between programmes and names; the logos and right edges open day dialogs. */
    override fun addFocusables(views: ArrayList<View>?, direction: Int, focusableMode: Int) {
        super.addFocusables(views, direction, focusableMode)
        if (direction == FOCUS_UP || direction == FOCUS_DOWN) views?.removeAll {
            it.id == R.id.programguide_channel_logo || it.id == R.id.programguide_channel_right_focus
        }
    }

    /** The view that D-pad focus would move to from focused; rows off screen are scrolled in. */
    fun focusFind(focused: View?, direction: Int): View? = focusSearch(focused, direction)
}
