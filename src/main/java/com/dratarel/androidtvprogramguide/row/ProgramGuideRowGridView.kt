package com.dratarel.androidtvprogramguide.row

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dratarel.androidtvprogramguide.ProgramGuideHolder
import com.dratarel.androidtvprogramguide.ProgramGuideListAdapter
import com.dratarel.androidtvprogramguide.entity.ProgramGuideChannel

/**
 * One channel's programmes, scrolled horizontally. Its own scrolling is passed to the guide,
 * which moves the other rows to the same offset with resetScroll.
 */
class ProgramGuideRowGridView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : RecyclerView(context, attrs, defStyle) {

    private var programGuideHolder: ProgramGuideHolder<*>? = null

    var channel: ProgramGuideChannel? = null
        private set

    init {
        layoutManager = object : LinearLayoutManager(context, HORIZONTAL, false) {
            // A cell that focus reaches beyond the visible part is scrolled to at once: a layout
            // before a smooth scroll got there would drop it, and focus with it.
            override fun requestChildRectangleOnScreen(
                parent: RecyclerView, child: View, rect: Rect, immediate: Boolean, focusedChildVisible: Boolean
            ) = super.requestChildRectangleOnScreen(
                parent, child, rect, immediate || child.left >= parent.width - parent.paddingRight, focusedChildVisible
            )
        }
        itemAnimator = null
        addOnScrollListener(object : OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                updateChildVisibleArea()
                // resetScroll only lays out (dx 0), so rows moved by the guide report nothing;
                // onLayout keeps their titles in view.
                if (dx != 0) programGuideHolder?.onRowScrolled(this@ProgramGuideRowGridView)
            }
        })
    }

    /** A gap that the search only scrolled into view takes no focus, so the search goes on past it. */
    override fun focusSearch(focused: View?, direction: Int): View? {
        val next = super.focusSearch(focused, direction)
        return if (next === focused) super.focusSearch(focused, direction) else next
    }

    fun setProgramGuideFragment(programGuideHolder: ProgramGuideHolder<*>) {
        this.programGuideHolder = programGuideHolder
    }

    fun setChannel(channel: ProgramGuideChannel) {
        this.channel = channel
    }

    /** How far this row is scrolled, in px from the start of the day. */
    fun currentOffset(): Int {
        val lm = layoutManager as LinearLayoutManager
        val position = lm.findFirstVisibleItemPosition()
        val first = lm.findViewByPosition(position) ?: return 0
        return (adapter as ProgramGuideListAdapter<*>).startPxOf(position) - first.left
    }

    fun resetScroll(scrollOffset: Int) {
        val listAdapter = adapter as? ProgramGuideListAdapter<*> ?: return
        if (listAdapter.itemCount == 0) return
        val position = listAdapter.positionAtPx(scrollOffset)
        (layoutManager as LinearLayoutManager)
            .scrollToPositionWithOffset(position, listAdapter.startPxOf(position) - scrollOffset)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // A row taken back from the grid's cache is not bound again, so it catches up here.
        programGuideHolder?.let { resetScroll(it.timelineRowScrollOffset) }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        updateChildVisibleArea()
    }

    /**
     * A cell cut by the row's left edge pads its title by the hidden width, so the title starts in
     * the visible part. The layout's right padding is the cells' own padding.
     */
    fun updateChildVisibleArea() {
        for (i in 0 until childCount) {
            val cell = getChildAt(i)
            val start = cell.paddingRight + (paddingLeft - cell.left).coerceAtLeast(0)
            if (cell.paddingLeft != start) cell.setPadding(start, cell.paddingTop, cell.paddingRight, cell.paddingBottom)
        }
    }
}
