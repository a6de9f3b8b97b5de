/*
 * Shows and hides a single modal progress dialog, fetches stream URLs and series catalog items
 * from an HTTP API, and converts between time-of-day strings, milliseconds and seconds. Both
 * network methods run on the IO dispatcher and share one currentCall, so starting either request
 * cancels whichever one is still in flight. Results go into AppGlobals fields (slink, isLiveShow,
 * progData, catalogItemsList), and each method returns a status string that is "fail" on any
 * handled error. The dialog fields are changed only inside runnables posted to the main looper, so
 * show and hide requests take effect in the order they were posted, whatever thread made them.
 */
package bg.go.quatedex

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.res.Resources
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.WindowManager

import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Call
import okhttp3.Request

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.threeten.bp.DayOfWeek
import org.threeten.bp.Duration
import org.threeten.bp.LocalDate
import org.threeten.bp.LocalDateTime
import org.threeten.bp.LocalTime
import org.threeten.bp.format.DateTimeFormatter
import org.threeten.bp.temporal.ChronoUnit

object Utils {
    /**
     * Set to true when a posted show runnable runs and to false when a posted hide runnable runs,
     * so it lags behind the showLoading and hideLoading calls themselves.
     */
    var isLoading = false
    private var progressDialog: ProgressDialog? = null
    /**
     * Shared by getURL and getCatalogItem; each of them cancels this call before replacing it, so
     * only the newest request of either kind keeps running.
     */
    private var currentCall: Call? = null
    private val client = ApiClient.http

    /**
     * Bound to the main looper so dialog work runs on the UI thread even when called from the IO
     * dispatcher, as getCatalogItem does.
     */
    private val handlerForLoadingIndicator = Handler(Looper.getMainLooper())

    fun showLoading(context: Context) {
        // hideLoading posts to the same handler first, so any existing dialog is dismissed and
        // cleared before the new one is created.
        hideLoading()

        // check is existing
        if (context is Activity && (context.isFinishing || context.isDestroyed)) return

        handlerForLoadingIndicator.post {
            // double-check is existing
            if (context is Activity && (context.isFinishing || context.isDestroyed)) return@post

            isLoading = true
            try {
                // Not cancelable, so the back button cannot close it; only a later hideLoading
                // does.
                progressDialog = ProgressDialog(context, R.style.CustomProgressDialog).apply {
                    setCancelable(false)
                    show()
                }
            } catch (badTokenException: WindowManager.BadTokenException) {
                Log.e("Utils", "Error showing dialog (activity is finishing or destroyed?)", badTokenException)
            }
        }
    }

    fun hideLoading() {
        handlerForLoadingIndicator.post {
            isLoading = false
            try {
                // Dismisses only a dialog that is still showing, and the finally block always
                // clears the reference so the next showLoading starts fresh.
                progressDialog?.takeIf { it.isShowing }?.dismiss()
            } catch (e: IllegalArgumentException) {
                Log.e("Utils", "Error dismissing dialog (already dismissed?)", e)
            } catch (e: Exception) {
                Log.e("Utils", "Generic error dismissing dialog", e)
            } finally {
                progressDialog = null
            }
        }
    }

    /**
     * Reads only the first two colon-separated parts as hours and minutes and ignores any seconds
     * part, so "01:30" gives 3,600,000 + 1,800,000 = 5,400,000. Input with fewer than two parts or
     * non-numeric parts throws.
     */
    fun timeStringToMilliseconds(timeString: String): Long {
        val parts = timeString.split(":")

        val hours = parts[0].toInt()
        val minutes = parts[1].toInt()

        val hoursToMilliseconds = hours * 3600 * 1000L
        val minutesToMilliseconds = minutes * 60 * 1000L

        return hoursToMilliseconds + minutesToMilliseconds
    }

    suspend fun getURL(chId: Int, progId: Long, saved: Boolean, begin: Boolean, prevcur: Boolean, prevto: Boolean, nextto: Boolean, findtime: String): String {
        // Set on the caller's thread before switching to IO, so it is updated even if the request
        // later fails.
        AppGlobals.showIsNotEnded = begin

        return withContext(Dispatchers.IO) {
            // A call cancelled this way fails its own execute with an IOException, and that
            // request then returns "fail".
            currentCall?.cancel()

            val body = ApiClient.toJsonBody(
                getURLJson(chId, progId, saved, begin, prevcur, prevto, nextto, findtime)
            )
            val request = Request.Builder()
                .url("https://tv.example/api/?action=get_url")
                .post(body)
                .addHeader("h", AppGlobals.token)
                .addHeader("Content-Type", "application/json")
                .addHeader("Accept", "application/json")
                .build()

            try {
                val call = client.newCall(request)
                currentCall = call
                val response = call.execute()

                if (response.isSuccessful) {
                    // use closes the body after reading it; a missing body makes the let below
                    // fall through to "fail".
                    val responseData = response.body?.use { it.string() }
                    responseData?.let {
                        val json = try { JSONObject(it) } catch (e: JSONException) { return@withContext "fail" }
                        // Defaults to true when the key is absent, so prog_data is read only when
                        // the server explicitly sends false.
                        val isLive = json.optBoolean("is_live", true)
                        AppGlobals.isLiveShow = isLive

                        if (!isLive) {
                            val rawProg = json.opt("prog_data")
                            // prog_data is accepted either as an object or as an array whose first
                            // element is an object; anything else makes the call return "fail"
                            // without changing progData, even though isLiveShow has already been
                            // updated.
                            val progDataJson: JSONObject? = when (rawProg) {
                                is JSONObject -> rawProg
                                is JSONArray  -> rawProg.optJSONObject(0)
                                else          -> null
                            }
                            if (progDataJson == null) return@withContext "fail"

                            AppGlobals.progData = arrayListOf(
                                ProgramData(
                                    id = progDataJson.optString("id"),
                                    channel_id = progDataJson.optString("channel_id"),
                                    start = progDataJson.optString("start"),
                                    title = progDataJson.optString("title"),
                                    description = progDataJson.optString("description"),
                                    end = progDataJson.optString("end"),
                                    end_s = progDataJson.optString("end_s"),
                                    saved = progDataJson.optString("saved"),
                                    secs = progDataJson.optString("secs"),
                                    start_s = progDataJson.optString("start_s"),
                                    start_u = progDataJson.optString("start_u"),
                                    stop_calc = progDataJson.optString("stop_calc"),
                                    tv_date = progDataJson.optString("tv_date")
                                )
                            )
                        }

                        // Falls back to "logout" when slink is absent, and the returned value is
                        // the same string stored in AppGlobals.
                        AppGlobals.slink = json.optString("slink", "logout")
                        return@withContext AppGlobals.slink
                    } ?: "fail"
                } else {
                    response.close()
                    "fail"
                }
            } catch (e: IOException) {
                "fail"
            }
        }
    }

    /**
     * Flags are sent as the strings "1" or "0", while the ids go in as JSON numbers.
     */
    private fun getURLJson(chId: Int, progId: Long, saved: Boolean, begin: Boolean, prevcur: Boolean, prevto: Boolean, nextto: Boolean, findtime: String): JSONObject {
        return JSONObject().apply {
            put("user_id", AppGlobals.userID)
            put("dev_id", AppGlobals.devID)
            put("id", chId)
            put("prog_id", progId)
            put("saved", if (saved) "1" else "0")
            put("begin", if (begin) "1" else "0")
            put("prevcur", if (prevcur) "1" else "0")
            put("prevto", if (prevto) "1" else "0")
            put("nextto", if (nextto) "1" else "0")
            put("findtime", findtime)
        }
    }

    /**
     * Returns "success" after storing the parsed list in AppGlobals and running the callback,
     * which runs on the IO thread. Exceptions thrown while building items, such as a missing key
     * or an unparsable date, are not caught here and propagate to the caller.
     */
    suspend fun getCatalogItem(catalId: Int, context: Context, callbackfn: (() -> Unit)?): String {
        return withContext(Dispatchers.IO) {
            // Safe to call from the IO thread because showLoading only posts to the main looper.
            showLoading(context)
            currentCall?.cancel()

            val request = Request.Builder()
                .url("https://tv.example/api/?action=catal_items")
                .post(ApiClient.toJsonBody(getJSONForCatalog(catalId)))
                .addHeader("h", AppGlobals.token)
                .addHeader("Content-Type", "application/json")
                .addHeader("Accept", "application/json")
                .build()

            try {
                val call = client.newCall(request)
                currentCall = call
                val response = call.execute()

                if (response.isSuccessful) {
                    // The dialog is hidden as soon as a successful status arrives, before the body
                    // is parsed.
                    hideLoading()

                    val dataArray = try {
                        val responseData = response.body?.string()
                        // A null body fails on the non-null assertion, and that, like malformed
                        // JSON or a missing "data" array, is caught below and returns "fail".
                        JSONObject(responseData!!).getJSONArray("data")
                    } catch (e: Exception) {
                        hideLoading()
                        return@withContext "fail"
                    }

                    val catalogItemList = ArrayList<CatalogItem>()

                    // Start and stop are parsed and formatted in the device's default time zone,
                    // so the HH:mm values come out as the server wrote them. The time format uses
                    // the default locale, while the day and month names use Bulgarian.
                    val dateFormat        = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale("bg", "BG"))
                    val dateYMDFormat     = SimpleDateFormat("yyyy-MM-dd", Locale("bg", "BG"))
                    val timeFormat        = SimpleDateFormat("HH:mm")
                    val dateFormatOutput  = SimpleDateFormat("d MMM", Locale("bg", "BG"))
                    val dayFormat         = SimpleDateFormat("EEEE", Locale("bg", "BG"))

                    for (i in 0 until dataArray.length()) {
                        val catalogData = dataArray.getJSONObject(i)

                        val seasonJSON  = catalogData.opt("season")
                        val episodeJSON = catalogData.opt("episode")

                        // Season and episode are kept only when both are JSON integers. If either
                        // one is missing or has another type, both become 0, so season 2 with
                        // episode "5" gives 0 and 0.
                        val season  = if (episodeJSON is Int && seasonJSON is Int) seasonJSON else 0
                        val episode = if (episodeJSON is Int && seasonJSON is Int) episodeJSON else 0

                        val dateStringStart      = catalogData.getString("start")
                        val dateStart            = dateFormat.parse(dateStringStart)!!
                        val formattedTimeStart   = timeFormat.format(dateStart)

                        val dateStringEnd        = catalogData.getString("stop")
                        val dateEnd              = dateFormat.parse(dateStringEnd)!!
                        val formattedTimeEnd     = timeFormat.format(dateEnd)

                        // The display date uses the "d MMM" pattern with a Bulgarian short month
                        // name, while tvDate below keeps the yyyy-MM-dd form of the same start.
                        val formattedDate = dateFormatOutput.format(dateStart)

                        val tvDate     = dateYMDFormat.format(dateStart)

                        val dayOfWeek = dayFormat.format(dateStart)

                        catalogItemList.add(
                            CatalogItem(
                                id = catalogData.getInt("id"),
                                dayOfWeek = dayOfWeek,
                                date = formattedDate,
                                start = formattedTimeStart,
                                stop = formattedTimeEnd,
                                description = catalogData.getString("description"),
                                channel_id = catalogData.getInt("channel_id"),
                                season = season,
                                episode = episode,
                                ymd = tvDate
                            )
                        )
                    }

                    // The list is replaced as a whole, so an empty "data" array clears any items
                    // stored before.
                    AppGlobals.catalogItemsList = catalogItemList
                    callbackfn?.invoke()
                    "success"
                } else {
                    response.close()
                    hideLoading()
                    "fail"
                }
            } catch (e: IOException) {
                hideLoading()
                "fail"
            }
        }
    }

    private fun getJSONForCatalog(catalId: Int): JSONObject {
        return JSONObject().apply {
            put("user_id", AppGlobals.userID)
            put("dev_id", AppGlobals.devID)
            put("catal_id", catalId)
            // The request type is always "series".
            put("type", "series")
        }
    }

    /**
     * Uses the device's default time zone and locale, unlike the Sofia helpers below.
     */
    fun getCurrentDateStr(): String {
        val currentTime = Calendar.getInstance().time
        val dateFmt = SimpleDateFormat("yyyy-MM-dd")

        return dateFmt.format(currentTime)
    }

    fun getCurrentTime(): Date {
        return Calendar.getInstance().time
    }

    /**
     * Milliseconds since local midnight, built from the hour, minute and second fields, so any
     * sub-second part is dropped. For 01:02:03 it gives 3,723,000, and the maximum of 86,399,000
     * fits in an Int before the conversion.
     */
    fun getCurrentTimeInMS(): Long {
        val calendar = Calendar.getInstance()
        calendar.time = Calendar.getInstance().time
        val hours = calendar.get(Calendar.HOUR_OF_DAY)
        val minutes = calendar.get(Calendar.MINUTE)
        val seconds = calendar.get(Calendar.SECOND)
        return (hours * 3600 * 1000 + minutes * 60 * 1000 + seconds * 1000).toLong()
    }

    /**
     * Reformats yyyy-MM-dd into "d MMM" with a Bulgarian month name, and returns "" when parsing
     * fails or yields null.
     */
    fun formatDate(inputDate: String): String {
        val inputFormat = SimpleDateFormat("yyyy-MM-dd", Locale("bg", "BG"))
        val outputFormat = SimpleDateFormat("d MMM", Locale("bg", "BG"))
        try {
            val date = inputFormat.parse(inputDate)
            date?.let {
                return outputFormat.format(date)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return ""
    }

    /**
     * Always uses the Europe/Sofia zone, whatever the device zone is. It gives an unpadded day, a
     * short Bulgarian month name and a zero-padded HH:mm after a comma, which is the shape
     * extractHoursAndMinutes reads.
     */
    fun getEuropeSofiaDateTime(): String {
        val sofiaTimeZone = TimeZone.getTimeZone("Europe/Sofia")
        val currentCalendar = Calendar.getInstance(sofiaTimeZone)
        val currentMonth = currentCalendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale("bg", "BG"))
        val currentDay = currentCalendar.get(Calendar.DAY_OF_MONTH)
        val currentHour = currentCalendar.get(Calendar.HOUR_OF_DAY)
        val currentMinute = currentCalendar.get(Calendar.MINUTE)
        val time = String.format("%02d:%02d", currentHour, currentMinute)
        return "$currentDay $currentMonth, $time"
    }

    fun getEuropeSofiaDate(): String {
        val sofiaTimeZone = TimeZone.getTimeZone("Europe/Sofia")
        val currentCalendar = Calendar.getInstance(sofiaTimeZone)
        val currentMonth = currentCalendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale("bg", "BG"))
        val currentDay = currentCalendar.get(Calendar.DAY_OF_MONTH)
        return "$currentDay $currentMonth"
    }

    fun getEuropeSofiaTime(): String {
        val sofiaTimeZone = TimeZone.getTimeZone("Europe/Sofia")
        val currentCalendar = Calendar.getInstance(sofiaTimeZone)
        val currentHour = currentCalendar.get(Calendar.HOUR_OF_DAY)
        val currentMinute = currentCalendar.get(Calendar.MINUTE)
        return String.format("%02d:%02d", currentHour, currentMinute)
    }

    /**
     * Splits on ", " and then on ":" and re-pads the two numbers, so "5 май, 9:3" gives "09:03".
     * Any other shape returns "", but non-numeric parts in the right shape throw.
     */
    fun extractHoursAndMinutes(time: String): String {
        // 31 май, 09:03
        // "31 май, 09:03"
        val parts = time.split(", ")
        if (parts.size == 2) {
            val timeParts = parts[1].split(":")
            if (timeParts.size == 2) {
                val hours = timeParts[0].toInt()
                val minutes = timeParts[1].toInt()
                return String.format("%02d:%02d", hours, minutes)
            }
        }
        return ""
    }

    /**
     * Hours wrap at 24, so 90,061,000 ms (25 h 1 min 1 s) gives "01:01:01".
     */
    fun convertMillisecondsToText(milliseconds: Long): String {
        val hours = TimeUnit.MILLISECONDS.toHours(milliseconds) % 24
        val minutes = TimeUnit.MILLISECONDS.toMinutes(milliseconds) % 60
        val seconds = TimeUnit.MILLISECONDS.toSeconds(milliseconds) % 60

        return String.format("%02d:%02d:%02d", hours, minutes, seconds)
    }


    /**
     * Uses a dash separator and wraps hours at 24, so 5,400,000 gives "01-30".
     */
    fun convertMillisToHHMM(millis: Long): String {
        val hours = (millis / (1000 * 60 * 60)) % 24
        val minutes = (millis / (1000 * 60)) % 60

        return "%02d-%02d".format(hours, minutes)
    }

    fun convertMillisToHHMMSS(millis: Long): String {
        val hours = (millis / (1000 * 60 * 60)) % 24
        val minutes = (millis / (1000 * 60)) % 60
        // Seconds are rounded down to 0 or 30, so 29 s gives 00 and 45 s gives 30.
        val apiSeconds = ((millis / 1000) % 60).let { if (it < 30) 0 else 30 }

        return "%02d-%02d-%02d".format(hours, minutes, apiSeconds)
    }

    fun dpToPx(dp: Int): Int {
        // Uses the system display density, not the density of a particular context, and truncates
        // toward zero.
        val density = Resources.getSystem().displayMetrics.density
        return (dp * density).toInt()
    }

    /**
     * Seconds since local midnight, from 0 to 86,399.
     */
    fun getNowSecs(): Int {
        val cal = Calendar.getInstance()
        val hour = cal.get(Calendar.HOUR_OF_DAY)
        val min = cal.get(Calendar.MINUTE)
        val sec = cal.get(Calendar.SECOND)
        return hour * 60 * 60 + min * 60 + sec
    }

    fun convertSecondsToHHMM(seconds: Int): String {
        // 86,400 is clamped to 86,399 so that it gives 23:59 instead of hour 24, which
        // LocalTime.of rejects. Inputs above 86,400 still produce hours of 24 or more and throw.
        val milliseconds = if (seconds == 86400) {
            (86399) * 1000
        } else {
            (seconds) * 1000
        }

        val duration = Duration.ofMillis(milliseconds.toLong())

        val hours = duration.toHours()
        val minutes = duration.toMinutes() % 60

        val localTime = LocalTime.of(hours.toInt(), minutes.toInt())

        // Seconds are dropped before building the LocalTime, so toString always prints HH:mm; for
        // example, 3,725 gives "01:02".
        return localTime.toString()
    }

    fun getTodayHoursInMilliseconds(): Long {
        val nowDateTime = LocalDateTime.now()

        val currentTime = nowDateTime.toLocalTime()
        val startOfDay = LocalTime.MIDNIGHT

        // Unlike getCurrentTimeInMS, this keeps the sub-second part of the current time.
        return ChronoUnit.MILLIS.between(startOfDay, currentTime)
    }

    /**
     * Compares the date with the device's current date and returns 1 for past, 2 for today, 3 for
     * future and 0 when it cannot be parsed as yyyy-MM-dd.
     */
    fun kindOfDayOfSelectedShow(dateString: String): Int {
        val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd")
        return try {
            val inputDate = LocalDate.parse(dateString, formatter)

            val currentDate = LocalDate.now()

            if (inputDate.isBefore(currentDate)) {
                1
            } else if (inputDate.isEqual(currentDate)) {
                2
            } else {
                3
            }
        } catch (e: Exception) {
            0
        }
    }

    fun getEpgDayShortName(date: String): String {
        val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd")
        // Unlike kindOfDayOfSelectedShow, a parse failure here is not caught and the exception
        // reaches the caller.
        val localDate = LocalDate.parse(date, formatter)

        // DayOfWeek (1 = понеделник, 7 = неделя)
        val dayOfWeek = localDate.dayOfWeek

        // Maps each weekday to its two-letter Bulgarian abbreviation.
        val daysMap = mapOf(
            DayOfWeek.MONDAY    to "пн",
            DayOfWeek.TUESDAY   to "вт",
            DayOfWeek.WEDNESDAY to "ср",
            DayOfWeek.THURSDAY  to "чт",
            DayOfWeek.FRIDAY    to "пт",
            DayOfWeek.SATURDAY  to "сб",
            DayOfWeek.SUNDAY    to "нд"
        )

        return daysMap[dayOfWeek] ?: "??"
    }
}
