/*
 * Builds a programme's ad-break URL, fetches the JSON off the main thread with the shared
 * ApiClient client, and parses it into millisecond AdBreak ranges that skipTarget then searches
 * for a playback position. Every failure, from a bad id to a malformed body, ends in an empty list
 * and never in an exception.
 */
package bg.go.quatedex

import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Request

import org.json.JSONException
import org.json.JSONObject

/**
 * Loads a programme's ad-break list and parses it into [AdBreak] ranges for
 * the ad-skip feature. The list is served at `{baseUrl}/ads/{progId}.json`.
 */
object AdBreaks {

    /**
     * One second, in ms: a position this close to (or past) its break's end
     * no longer seeks.
     */
    private const val MIN_SKIP_MS = 1000L

    /**
     * The ad-break URL for [progId], or null when the base URL is unset or
     * progId is invalid. A non-empty development override base takes
     * precedence over [baseUrl].
     */
    fun url(baseUrl: String, progId: Long): String? {
        // Zero and negative ids count as invalid, so load never sends a request for them.
        if (progId <= 0) return null
        // Development override; empty means the regular base URL is used.
        val debugBase = ""
        if (debugBase.isNotEmpty()) return "$debugBase/$progId.json"
        if (baseUrl.isEmpty()) return null
        return "$baseUrl/ads/$progId.json"
    }

    /**
     * Fetches and parses the ad-break list. Returns an empty list when the base
     * URL is unset, the request fails, or the body is missing or malformed.
     */
    suspend fun load(baseUrl: String, progId: Long): List<AdBreak> =
        withContext(Dispatchers.IO) {
            val url = url(baseUrl, progId) ?: return@withContext emptyList()
            val request = Request.Builder().url(url).build()
            try {
                // use closes the response even on the early returns inside it; a URL that OkHttp
                // rejects raises IllegalArgumentException, which is caught below along with I/O
                // failures.
                ApiClient.http.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) return@withContext emptyList()
                    val body = response.body ?: return@withContext emptyList()
                    parse(body.string())
                }
            } catch (e: IOException) {
                emptyList()
            } catch (e: IllegalArgumentException) {
                emptyList()
            }
        }

    /**
     * The seek target for [positionMs] -- the end of the ad-break containing it,
     * or null when the position is not inside a break. A position too near its
     * break's end (within [MIN_SKIP_MS]) is not inside one either.
     */
    fun skipTarget(breaks: List<AdBreak>, positionMs: Long): Long? =
        breaks.firstOrNull { positionMs >= it.startMs && positionMs < it.endMs - MIN_SKIP_MS }?.endMs

    /** Parses a `{breaks:[{start,end}]}` body; empty on anything malformed.
     * start/end are in seconds. */
    fun parse(json: String): List<AdBreak> = try {
        // A body with no breaks array yields an empty list; entries that are not objects are
        // skipped one by one rather than failing the whole list.
        val arr = JSONObject(json).optJSONArray("breaks") ?: return emptyList()
        val out = ArrayList<AdBreak>()
        for (i in 0 until arr.length()) {
            val b = arr.optJSONObject(i) ?: continue
            // A missing or non-numeric key falls back to -1, which the check below rejects; the
            // same check drops an end that is not after its start.
            val startS = b.optDouble("start", -1.0)
            val endS = b.optDouble("end", -1.0)
            if (startS < 0 || endS <= startS) continue
            // Seconds become whole milliseconds by truncation: start 12.5 and end 40.25 give 12500
            // and 40250.
            out.add(AdBreak((startS * 1000).toLong(), (endS * 1000).toLong()))
        }
        out
    } catch (e: JSONException) {
        emptyList()
    }
}
