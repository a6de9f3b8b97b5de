package com.dratarel.androidtvprogramguide.row

import android.content.Context
import android.util.AttributeSet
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
        layoutManager = LinearLayoutManager(context, HORIZONTAL, false)
        itemAnimator = null
        addOnScrollListener(object : OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // resetScroll only lays out (dx 0), so rows moved by the guide report nothing.
                if (dx != 0) programGuideHolder?.onRowScrolled(this@ProgramGuideRowGridView)
            }
        })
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

    /** Titles stay at their cells' left edges, so there is nothing to adjust. */
    fun updateChildVisibleArea() {}
}
