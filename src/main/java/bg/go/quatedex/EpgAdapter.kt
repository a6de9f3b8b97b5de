/*
 * Shows one programme-guide event per list row, binding its times, title, description, weekday and
 * dd.MM date, and toggling a replay icon. The icon depends on AppGlobals.selectedChannelRec, on
 * Utils.kindOfDayOfSelectedShow for the event's tv_date, and on whether start_s has passed
 * according to Utils.getTodayHoursInMilliseconds. updateEpgList swaps in a new list and triggers a
 * redraw.
 */
package bg.go.quatedex

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import org.threeten.bp.LocalDate
import org.threeten.bp.format.DateTimeFormatter

class EpgAdapter(private val context: Context, private var epgList: ArrayList<EPG>) : BaseAdapter() {

    override fun getCount(): Int {
        return epgList.size
    }

    override fun getItem(position: Int): Any {
        return epgList[position]
    }

    override fun getItemId(position: Int): Long {
        return epgList[position].id.toLong()
    }

    /**
     * Reuses convertView when given and inflates the row layout only for new rows, so every field
     * below must be set each time to clear stale values.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val currentEpg = epgList[position]
        var itemView = convertView
        if (itemView == null) {
            val inflater: LayoutInflater = LayoutInflater.from(context)
            itemView = inflater.inflate(R.layout.listview_epg_item, parent, false)
        }

        // Set the data to the views
        val startTime = itemView!!.findViewById<TextView>(R.id.epg_start_time)
        startTime.text = currentEpg.start

        val endTime = itemView.findViewById<TextView>(R.id.epg_end_time)
        endTime.text = currentEpg.end

        val title = itemView.findViewById<TextView>(R.id.epg_title)
        title.text = currentEpg.title

        val description = itemView.findViewById<TextView>(R.id.epg_description)
        description.text = currentEpg.description
        // GONE collapses an empty description so the row shrinks.
        if (currentEpg.description.isNotEmpty()) {
            description.visibility = View.VISIBLE
        } else {
            description.visibility = View.GONE
        }

        val replayElement = itemView.findViewById<ImageView>(R.id.show_rec)
        val isSelectedChannelRecorded = AppGlobals.selectedChannelRec

        val dateOfSelectedShow = currentEpg.tv_date

        // start_s is scaled as seconds; for example, 5400 gives 5,400,000 ms, so the show counts
        // as started once today's elapsed milliseconds pass that value.
        var isShowStarted = Utils.getTodayHoursInMilliseconds() > (currentEpg.start_s * 1000L)
        // A zero start offset only counts as started for a show listed at 00:00
        if (currentEpg.start_s.toLong() * 1000 == 0L && currentEpg.start != "00:00") {
            isShowStarted = false
        }

        val kindOfDayOfSelectedShow = Utils.kindOfDayOfSelectedShow(dateOfSelectedShow);

        // Replay shows only for a recorded channel with a day kind other than 0 or 3, and, for
        // kind 2, only once the show has started; INVISIBLE keeps the icon's space so rows stay
        // aligned.
        if (isSelectedChannelRecorded == 0 ||
            kindOfDayOfSelectedShow == 3 ||
            kindOfDayOfSelectedShow == 0 ||
            (kindOfDayOfSelectedShow == 2 && !isShowStarted)
        ) {
            replayElement.visibility = View.INVISIBLE
        } else {
            replayElement.visibility = View.VISIBLE
        }

        val day = itemView.findViewById<TextView>(R.id.epg_day)
        day.text = Utils.getEpgDayShortName(dateOfSelectedShow)

        val date = itemView.findViewById<TextView>(R.id.epg_date)
        val formatter = DateTimeFormatter.ofPattern("dd.MM")
        // tv_date must be in ISO yyyy-MM-dd form for LocalDate.parse, which throws otherwise.
        val formattedDate = LocalDate.parse(currentEpg.tv_date).format(formatter)
        date.text = formattedDate

        return itemView
    }

    /**
     * Keeps the passed list itself, so later changes the caller makes to it appear on the next
     * redraw.
     */
    fun updateEpgList(newList: ArrayList<EPG>) {
        epgList = newList
        notifyDataSetChanged()
    }

}
