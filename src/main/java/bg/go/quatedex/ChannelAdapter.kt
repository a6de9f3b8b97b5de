/*
 * Binds a mutable list of Channel entries to list rows, showing number, logo, name, current show
 * times and a progress bar sized from how much of the show has elapsed. updateData reads today's
 * EPG map from AppGlobals, finds the entry airing now for each channel id and writes its start,
 * end and title into the matching Channel objects. selectedPosition and the ordering flag pick the
 * highlight colour. updateData, toggleOrder and setChannels each end with notifyDataSetChanged so
 * that every row is bound again.
 */
package bg.go.quatedex

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * selectedPosition defaults to -1, which matches no row, so nothing is highlighted until a caller
 * sets it.
 */
class ChannelAdapter(private val context: Context, var channelList: ArrayList<Channel>, var selectedPosition: Int = -1, private var isOrdering: Boolean = false) : BaseAdapter()
{
    override fun getCount(): Int = channelList.size
    override fun getItem(position: Int): Any = channelList[position]
    /**
     * Uses the channel id as the row id, so row ids stay tied to channels after toggleOrder
     * reorders the list.
     */
    override fun getItemId(position: Int): Long = (channelList[position].channelId).toLong()
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View
    {
        val currentChannelName      = channelList[position].channelName
        val currentChannelLogo      = channelList[position].channelLogo
        val currentChannelShowTitle = channelList[position].channelShowTitle
        // The shown number is the row position plus one, not channelLcn or channelOrdNum, so it
        // changes whenever the list is reordered.
        val currentChannelNumber    = position + 1
        val currentChannelRec       = channelList[position].channelRec

        // Reuses the recycled row when one is given; every widget below is set on each call, so no
        // value left over from another channel survives.
        val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.listview_item, parent, false)

        val recChannel = view.findViewById<ImageView>(R.id.channel_rec)
        if (currentChannelRec < 1) recChannel.visibility = View.GONE else recChannel.visibility = View.VISIBLE

        val dash = view.findViewById<TextView>(R.id.dash)

        view.findViewById<TextView>(R.id.channel_name).text     = currentChannelName

        // Pads single digits to two places: position 4 shows as 05, while position 11 shows as 12.
        if (currentChannelNumber < 10) view.findViewById<TextView>(R.id.channel_number).text = "0$currentChannelNumber" else view.findViewById<TextView>(R.id.channel_number).text = currentChannelNumber.toString()


        // A missing time arrives as the literal text null, not a Kotlin null, and is shown blank.
        if (channelList[position].channelStartTime == "null")
        {
            view.findViewById<TextView>(R.id.start_time).text       = ""
            dash.setTextColor(Color.parseColor("#333333"))
        }
        else
        {
            view.findViewById<TextView>(R.id.start_time).text       = channelList[position].channelStartTime
            dash.setTextColor(Color.parseColor("#ffffff"))
        }

        if (channelList[position].channelEndTime == "null")
            view.findViewById<TextView>(R.id.end_time).text         = ""
        else
            view.findViewById<TextView>(R.id.end_time).text         = channelList[position].channelEndTime

        if (currentChannelShowTitle == "null")
            view.findViewById<TextView>(R.id.show_title).text       = ""
        else
            view.findViewById<TextView>(R.id.show_title).text       = currentChannelShowTitle

        val redLine = view.findViewById<View>(R.id.red_line)
        val blackLine = view.findViewById<View>(R.id.black_line)

        // The progress bar needs both times; otherwise both bars get the same dim colour, so no
        // progress shows.
        if ((channelList[position].channelStartTime != "null")  &&
            (channelList[position].channelEndTime   != "null"))
        {
            val calculatedWidth = calculateLineLength(channelList[position].channelStartTime, channelList[position].channelEndTime)

            // Requires red_line in the row layout to sit inside a RelativeLayout, or this cast
            // throws.
            val params = redLine.layoutParams as RelativeLayout.LayoutParams
            params.width = calculatedWidth
            redLine.layoutParams = params

            blackLine.setBackgroundColor(Color.parseColor("#111111"))
            redLine.setBackgroundColor(Color.parseColor("#ffff4444"))
        }
        else
        {
            blackLine.setBackgroundColor(Color.parseColor("#333333"))
            redLine.setBackgroundColor(Color.parseColor("#333333"))
        }

        val imageView = view.findViewById<ImageView>(R.id.channel_logo)
        Glide.with(context)
            .load(currentChannelLogo)
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .into(imageView)

        // The highlight colour depends on the ordering flag; all other rows are reset to
        // transparent, which recycled views need.
        if (selectedPosition == position)
            if (isOrdering) view.setBackgroundColor(Color.parseColor("#00ffff")) else view.setBackgroundColor(ContextCompat.getColor(context, R.color.coolOrange))
        else view.setBackgroundColor(ContextCompat.getColor(context, android.R.color.transparent))

        return view
    }
    /**
     * Only flips the flag; the highlight changes on the next rebind of the rows.
     */
    fun toggleIsOrdering()
    {
        isOrdering = !isOrdering
    }

    fun updateData()
    {
        val currDateStr = Utils.getCurrentDateStr()
        // Returns without redrawing when there is no entry for today's date key.
        val currEPG = AppGlobals.epgData[currDateStr] ?: return
        val now = Utils.getCurrentTime()
        val chEpgNow = mutableMapOf<Int, Triple<String, String, String>>()

        val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())

        for ((chId, chEpg) in currEPG)
        {
            for (epg in chEpg)
            {
                // Builds full timestamps from today's date plus each entry's seconds converted to
                // HH:mm, so they can be compared with the current time.
                val startDate = formatter.parse("$currDateStr ${Utils.convertSecondsToHHMM(epg.start_s)}")
                val endDate = formatter.parse("$currDateStr ${Utils.convertSecondsToHHMM(epg.end_s)}")
                // A show that runs past midnight ends on the next day.
                if (startDate != null && endDate != null && !endDate.after(startDate)) endDate.time += 24 * 60 * 60 * 1000L

                // Both ends are inclusive, and the break keeps only the first matching entry, in
                // list order, for each channel.
                if ((startDate != null) && (endDate != null) && (startDate <= now) && (now <= endDate))
                {
                    chEpgNow.put(chId, Triple(epg.start, epg.end, epg.title))
                    break
                }
            }
        }

        for (ch in channelList)
        {
            val nowEpg = chEpgNow[ch.channelId]
            if (nowEpg != null)
            {
                // Fields are rewritten only when the start time differs; a channel with no current
                // entry keeps its old show.
                if (ch.channelStartTime != nowEpg.first)
                {
                    ch.channelStartTime = nowEpg.first
                    ch.channelEndTime = nowEpg.second
                    ch.channelShowTitle = nowEpg.third
                }
            }
        }
        notifyDataSetChanged()
    }

    fun setChannels(newChannels: ArrayList<Channel>)
    {
        channelList = newChannels
        notifyDataSetChanged()
    }
    /**
     * Returns the red bar width, from 0 to 450, as the elapsed fraction of the show times 450; any
     * parse failure gives 0.
     */
    private fun calculateLineLength(startTime: String, endTime: String): Int
    {
        val dateFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
        dateFormat.timeZone = TimeZone.getTimeZone("Europe/Sofia")
        return try
        {
            val start   = dateFormat.parse(startTime)   ?: return 0
            val end     = dateFormat.parse(endTime)     ?: return 0
            // Formatting and reparsing now as HH:mm drops the date, so now shares the same base
            // day as start and end.
            val now     = dateFormat.parse(dateFormat.format(Date())) ?: return 0 // Apply timezone
            val totalDuration: Long
            val elapsedDuration: Long

            // Handle midnight crossover
            if (end.time < start.time)
            {
                // For a show that crosses midnight, one day in milliseconds is added to the end.
                // For 23:00 to 01:00 the total is 120 minutes; at 00:30 now is shifted to 24:30,
                // giving 90 of 120 minutes, a width of 337.
                totalDuration = (end.time + 86400000) - start.time
                elapsedDuration = if (now.time >= start.time) now.time - start.time
                else (now.time + 86400000) - start.time
            }
            else
            {
                totalDuration = end.time - start.time
                elapsedDuration = now.time - start.time
            }

            if (totalDuration <= 0) return 0

            // Clamping turns a time before the start or after the end into 0 or the full width.
            val percentageElapsed = (elapsedDuration.toFloat() / totalDuration).coerceIn(0f, 1f)
            (450 * percentageElapsed).toInt()
        }

        catch (_: ParseException)
        {
            0
        }
    }

    /**
     * Sorts the list object in place, by channelOrdNum or by name ignoring case, so any other
     * holder of the same list sees the new order.
     */
    fun toggleOrder(isAlpha: Boolean)
    {
        if (!isAlpha)
        {
            channelList.sortBy { it.channelOrdNum }
        }
        else channelList.sortWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.channelName })
        notifyDataSetChanged()
    }
}
