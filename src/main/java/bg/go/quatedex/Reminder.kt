/*
 * Models a programme reminder whose start and end are absolute epoch seconds, built either from
 * guide data or from JSON. fromJson and toJson use the same keys, so a reminder survives a round
 * trip. When isRecorded is missing, it defaults to 1.
 */
package bg.go.quatedex

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

import org.json.JSONException
import org.json.JSONObject

data class Reminder(
    val progId: Long,
    val channelId: Int,
    val channelName: String,
    val showName: String,
    val startS: Long,
    val endS: Long,
    val isRecorded: Int
) {
    companion object {
        private const val DAY_SECS = 24 * 60 * 60

        /**
         * Throws JSONException when any key other than isRecorded is absent or has the wrong type.
         */
        @Throws(JSONException::class)
        fun fromJson(json: JSONObject): Reminder {
            return Reminder(
                progId = json.getLong("progId"),
                channelId = json.getInt("channelId"),
                channelName = json.getString("channelName"),
                showName = json.getString("showName"),
                startS = json.getLong("start_s"),
                endS = json.getLong("end_s"),
                isRecorded = json.optInt("isRecorded", 1)
            )
        }

        fun fromEpg(
            epg: EPG,
            channel: Channel,
            nowMs: Long = System.currentTimeMillis(),
            timeZone: TimeZone = TimeZone.getDefault(),
        ): Reminder {
            var start: Long
            var end: Long

            // tv_date is parsed as midnight in the given time zone, and start_s and end_s are
            // added to it as offsets in seconds. For example, start_s 79200 and end_s 3600 give
            // end < start, so a day is added and the end becomes midnight plus 90000.
            try {
                val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                sdf.timeZone = timeZone
                val date = sdf.parse(epg.tv_date)!!
                val midnight = date.time / 1000
                start = midnight + epg.start_s
                end = epg.end_s + midnight

                // The show ends after midnight
                if (end < start) {
                    end += DAY_SECS
                }
            } catch (e: Exception) {
                // Any failure, including a null parse result, falls back to a window running from
                // one minute to one hour after nowMs.
                start = nowMs / 1000 + 60
                end = nowMs / 1000 + 60 * 60
            }

            return Reminder(
                epg.id.toLong(),
                channel.channelId,
                channel.channelName,
                epg.title,
                start,
                end,
                channel.channelRec
            )
        }
    }

    fun toJson(): JSONObject {
        return JSONObject()
            .put("start_s", startS)
            .put("end_s", endS)
            .put("progId", progId)
            .put("channelId", channelId)
            .put("channelName", channelName)
            .put("showName", showName)
            .put("isRecorded", isRecorded)
    }
}
