/*
 * Builds the program guide's vertical list, with one row per channel, and each row holds a
 * horizontal ProgramGuideRowGridView backed by its own ProgramGuideListAdapter. update rebuilds
 * those per-channel adapters from ProgramGuideManager. Binding a ProgramRowViewHolder fills the
 * channel header, swaps in the matching list adapter and scrolls the grid to the holder's shared
 * timeline offset. Focus on a row's channel logo or right-edge view opens a confirmation dialog.
 * If accepted, it selects the neighbouring day tab using the flags in LibraryGlobals and
 * ProgramGuideFragment.tabDays.
 */
package com.dratarel.androidtvprogramguide.row

import android.content.Context
import android.graphics.Color
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.dratarel.androidtvprogramguide.LibraryGlobals
import com.dratarel.androidtvprogramguide.ProgramGuideFragment
import com.dratarel.androidtvprogramguide.ProgramGuideHolder
import com.dratarel.androidtvprogramguide.ProgramGuideListAdapter
import com.dratarel.androidtvprogramguide.ProgramGuideManager
import com.dratarel.androidtvprogramguide.R
import com.dratarel.androidtvprogramguide.entity.ProgramGuideChannel
import com.dratarel.androidtvprogramguide.entity.ProgramGuideSchedule

internal class ProgramGuideRowAdapter(
    private val context: Context,
    private val programGuideHolder: ProgramGuideHolder<*>
) : RecyclerView.Adapter<ProgramGuideRowAdapter.ProgramRowViewHolder>(), ProgramGuideManager.Listener {

    companion object {
        private val TAG = ProgramGuideRowAdapter::class.java.name
    }

    private val programManager: ProgramGuideManager<*> = programGuideHolder.programGuideManager
    /**
     * Index i holds the list adapter for channel i, so a row's adapter position doubles as its
     * channel index.
     */
    private val programListAdapters = ArrayList<ProgramGuideListAdapter<*>>()
    /**
     * One pool is handed to every row grid, so program item views can be recycled between rows as
     * well as within one.
     */
    private val recycledViewPool: RecyclerView.RecycledViewPool

    init {
        // The pool must exist before update runs below, since update notifies observers and rows
        // may be created from then on.
        recycledViewPool = RecyclerView.RecycledViewPool().apply {
            setMaxRecycledViews(
                R.layout.programguide_item_row,
                context.resources.getInteger(R.integer.programguide_max_recycled_view_pool_table_item)
            )
        }
        update()
    }

    /**
     * Drops every existing list adapter and creates one per current channel, passing the channel
     * index. With 5 channels this leaves 5 adapters and an item count of 5. A full
     * notifyDataSetChanged then rebinds every row.
     */
    fun update() {
        programListAdapters.clear()
        val channelCount = programManager.channelCount
        for (i in 0 until channelCount) {
            val listAdapter = ProgramGuideListAdapter<ProgramGuideSchedule<*>>(
                context.resources, programGuideHolder, i
            )
            programListAdapters.add(listAdapter)
        }
        Log.i(TAG, "Updating program guide with " + channelCount + " channels.")
        notifyDataSetChanged()
    }

    override fun getItemCount() = programListAdapters.size

    /**
     * Every row uses the same view type, the row layout id, and onCreateViewHolder inflates
     * viewType directly as that layout.
     */
    override fun getItemViewType(position: Int) = R.layout.programguide_item_row

    override fun onBindViewHolder(holder: ProgramRowViewHolder, position: Int) {
        holder.onBind(position, programManager, programListAdapters, programGuideHolder)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProgramRowViewHolder {
        val v: View = LayoutInflater.from(parent.context).inflate(viewType, parent, false)
        (v.findViewById(R.id.row) as ProgramGuideRowGridView).setRecycledViewPool(recycledViewPool)
        return ProgramRowViewHolder(v)
    }

    /**
     * Changes to the time range or schedules are not acted on here.
     */
    override fun onTimeRangeUpdated() {
        /* no-op */
    }

    override fun onSchedulesUpdated() {
        /* no-op */
    }

    /**
     * Asks each channel's list adapter in order to apply the program. It returns the index of the
     * first one that reports a change, or null if none does, so the caller can refresh just that
     * row.
     */
    fun updateProgram(program: ProgramGuideSchedule<*>): Int? {
        programListAdapters.forEachIndexed { index, item ->
            if (item.updateProgram(program)) {
                return index
            }
        }
        return null
    }

    class ProgramRowViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val container = itemView as ViewGroup
        private val rowGridView: ProgramGuideRowGridView = container.findViewById(R.id.row)
        private val channelNameView: TextView = container.findViewById(R.id.programguide_channel_name)
        private val channelLogoView: ImageView = container.findViewById(R.id.programguide_channel_logo)
        private val channelReplayView: ImageView = container.findViewById(R.id.programguide_channel_replay)
        private val channelRightFocusView: ImageView = container.findViewById(R.id.programguide_channel_right_focus)
        private val containerView: FrameLayout = container.findViewById(R.id.programguide_channel_container)

        // Original background, restored when the channel name loses focus
        private val originalContainerBackground = containerView.background


        init {
            val channelContainer = container.findViewById<ViewGroup>(R.id.programguide_channel_container)
            // A global listener fires on every focus change in the window. It keeps the channel
            // header activated exactly while focus is inside this row's grid.
            channelContainer.viewTreeObserver
                .addOnGlobalFocusChangeListener { oldFocus, newFocus ->
                    channelContainer.isActivated = rowGridView.hasFocus()
                }

            // The dialog is built once per view holder and reused across binds, and both focus
            // listeners below show this same instance.
            val builder: AlertDialog.Builder
            val dialogLayout = LayoutInflater.from(itemView.context).inflate(R.layout.library_custom_alert_dialog, null)
            builder = AlertDialog.Builder(itemView.context).setView(dialogLayout)
            val alertDialog: AlertDialog = builder.create()
            val dialogTitle = dialogLayout.findViewById<TextView>(R.id.alert_dialog_title)

            dialogLayout.findViewById<Button>(R.id.positive_button).setOnClickListener {
                alertDialog.dismiss()
                // The target tab is one step back when goToPrevDay is set, otherwise one step
                // forward. From tab 3 with goToPrevDay set, tab 2 is selected. getTabAt returns
                // null for an index outside the tabs, and then nothing is selected.
                val index = LibraryGlobals.lastSelectedTab + if (LibraryGlobals.goToPrevDay) -1 else +1
                ProgramGuideFragment.tabDays.getTabAt(index)?.select()
            }
            dialogLayout.findViewById<Button>(R.id.negative_button).setOnClickListener {
                // Cancelling clears both direction flags so no later action treats the day change
                // as requested.
                LibraryGlobals.goToPrevDay = false
                LibraryGlobals.goToNextDay = false
                alertDialog.dismiss()
            }



            channelNameView.setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    // While focused, the header switches to dark text on a white background with
                    // the dark replay icon. Losing focus restores the light text, the saved
                    // background and the default icon.
                    channelNameView.setTextColor(Color.parseColor("#000000"))
                    containerView.setBackgroundColor(Color.parseColor("#ffffff"))
                    channelReplayView.setImageResource(R.drawable.replay_black)
                } else {
                    channelNameView.setTextColor(Color.parseColor("#d0d0d0"))
                    containerView.setBackground(originalContainerBackground)

                    channelReplayView.setImageResource(R.drawable.replay)
                }
            }

            channelNameView.setOnClickListener {
            }

            channelLogoView.setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    // On tab 0 the logo gets focus without a prompt, because there is no earlier
                    // tab to go to.
                    if (LibraryGlobals.lastSelectedTab != 0) {
                        LibraryGlobals.goToPrevDay = true
                        alertDialog.show()
                        dialogTitle.text = "Зареждане на предходен ден?"
                    }
                }
            }
            channelRightFocusView.setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    // Focusing this view on any tab but index 9 flags the next day and asks for
                    // confirmation. A previous-day prompt that was taken back with BACK leaves its
                    // flag set, so it is cleared here.
                    if (LibraryGlobals.lastSelectedTab != 9) {
                        LibraryGlobals.goToNextDay = true
                        LibraryGlobals.goToPrevDay = false
                        alertDialog.show()
                        dialogTitle.text = "Зареждане на следващ ден?"
                    }

                }
            }
        }

        fun onBind(
            position: Int,
            programManager: ProgramGuideManager<*>,
            programListAdapters: List<RecyclerView.Adapter<*>>,
            programGuideHolder: ProgramGuideHolder<*>
        ) {
            // The channel is looked up by adapter position, which matches the list adapter index
            // built in update.
            onBindChannel(programManager.getChannel(position))
            // swapAdapter with true removes and recycles the views of the previous adapter before
            // attaching this channel's one.
            rowGridView.swapAdapter(programListAdapters[position], true)
            rowGridView.setProgramGuideFragment(programGuideHolder)
            rowGridView.setChannel(programManager.getChannel(position)!!)
            // Every bound row starts at the holder's shared horizontal offset, so its programs
            // line up with the timeline.
            rowGridView.resetScroll(programGuideHolder.timelineRowScrollOffset)
        }

        private fun onBindChannel(channel: ProgramGuideChannel?) {
            // With no channel, the name, logo, replay and right-focus views are hidden.
            if (channel == null) {
                channelNameView.visibility = View.GONE
                channelLogoView.visibility = View.GONE
                channelReplayView.visibility = View.GONE
                channelRightFocusView.visibility = View.GONE
            } else {
                val logoUrl: String? = channel.imageUrl
                if (logoUrl == null) {
                    channelLogoView.visibility = View.GONE
                } else {
                    Glide.with(channelLogoView)
                        .load(logoUrl)
                        .fitCenter()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(channelLogoView)
                    channelLogoView.visibility = View.VISIBLE
                }
                // The replay icon shows only when channelRec is non-zero.
                if (channel.channelRec == 0) {
                    channelReplayView.visibility = View.GONE
                } else {
                    channelReplayView.visibility = View.VISIBLE
                }

                channelNameView.text = channel.name
                channelNameView.visibility = View.VISIBLE
            }
        }

        internal fun updateLayout() {
            // Posting defers the visible-area update until after the grid's pending layout pass.
            rowGridView.post { rowGridView.updateChildVisibleArea() }
        }
    }
}
