/*
 * Downloads programme-guide data for one day in two stages. First, a POST returns a JSON object of
 * per-day URLs and a ttl, which are stored in AppGlobals.epgUrls and AppGlobals.ttl. Then a GET on
 * that day's URL returns events, which are grouped by channel into AppGlobals.epgData[day].
 * getEpgSequentially drives the order: it fetches the URL list only when the day is missing, and
 * refetches it once after a 403. All network calls are blocking OkHttp calls run on
 * Dispatchers.IO, and each carries AppGlobals.token in header h, so the token must be set first.
 */
package bg.go.quatedex

import android.util.Log
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

object EPGUtils {

    val client = ApiClient.http
    /**
     * A failure at any step leaves epgUrls and ttl unchanged and passes no error to the caller.
     */
    suspend fun getEpgUrlSuspended() {
        withContext(Dispatchers.IO) {
            val request = Request.Builder()
                .url("https://epg-api.example/api/?action=get_epg_url")
                .post(ApiClient.toJsonBody(postJson()))
                .addHeader("h", AppGlobals.token)
                .build()
            val response = try {
                client.newCall(request).execute()
            } catch (e: Exception) {
                return@withContext
            }

            Log.w("how_long", "getEpgUrl onResponse")
            try {
                val body = response.body!!.string()
                val jsonObject = JSONObject(body)
                // Replaces the whole URL map, so a day removed after a 403 returns if the server
                // still lists it.
                AppGlobals.epgUrls = jsonObject.getJSONObject("urls")
                AppGlobals.ttl = jsonObject.getInt("slink_ttl")
            } catch (e: Exception) {
                Log.e("how_long", "Error: " + e.message)
                return@withContext
            }
        }
    }

    /**
     * Returns true only on a 403, telling the caller to fetch fresh URLs; false means the data was
     * stored or the call failed, and no retry follows.
     */
    suspend fun getEpgJsonSuspended(url: String, day: String): Boolean {
        return withContext(Dispatchers.IO) {
            val request = Request.Builder()
                .url(url)
                .get()
                .addHeader("h", AppGlobals.token)
                .build()

            val response = try {
                client.newCall(request).execute()
            } catch (e: Exception) {
                return@withContext false
            }

            if (response.code == 403) {
                response.close()
                AppGlobals.epgUrls.remove(day)
                true
            } else {
                val gson = Gson()
                val dataArray: JSONArray
                try {
                    val responseBody = response.body!!.string()
                    dataArray = JSONObject(responseBody).getJSONArray("data")
                } catch (e: Exception) {
                    Log.e("how_long", "Error: " + e.message)
                    return@withContext false
                }

                var events: ArrayList<EPG> = ArrayList()
                val chEpg: MutableMap<Int, ArrayList<EPG>> = LinkedHashMap()
                // Grouping relies on one channel's records arriving consecutively; each change of
                // channel_id stores the finished group under the previous id.
                var previousChannelId = 0

                for (i in 0 until dataArray.length()) {
                    val eventJson = dataArray.getJSONObject(i)
                    val channelId = eventJson.getInt("channel_id")

                    if (channelId != previousChannelId) {
                        if (previousChannelId > 0) {
                            chEpg[previousChannelId] = events
                        }
                        previousChannelId = channelId
                        events = ArrayList()
                    }

                    val epgItem: EPG = gson.fromJson(eventJson.toString(), EPG::class.java)
                    events.add(epgItem)
                }

                // Stores the last channel's group, which the loop itself never stores.
                if (events.isNotEmpty()) {
                    chEpg[previousChannelId] = events
                }

                // Replaces the day's map as a whole, dropping channels absent from this response.
                AppGlobals.epgData[day] = chEpg
                false
            }
        }
    }

    suspend fun getEpgSequentially(day: String) {
        withContext(Dispatchers.IO) {
            Log.w("how_long", "getEpgSequentially start")
            if (!AppGlobals.epgUrls.has(day)) {
                getEpgUrlSuspended()
            }

            val url = AppGlobals.epgUrls.optString(day)
            if (url.isEmpty()) {
                Log.d("how_long", "No EPG url for $day")
            } else {
                // At most one retry follows; a second 403 only removes the day's URL again.
                val expired = getEpgJsonSuspended(url, day)
                if (!expired) return@withContext

                getEpgUrlSuspended()
                val newUrl = AppGlobals.epgUrls.optString(day)
                if (newUrl.isNotEmpty()) {
                    getEpgJsonSuspended(newUrl, day)
                }
            }
        }
    }

    /**
     * Request body for the URL list, identifying the user and device.
     */
    fun postJson() : JSONObject {
        val jsonInfo = JSONObject()
        jsonInfo.put("user_id",AppGlobals.userID)
        jsonInfo.put("dev_id",AppGlobals.devID)
        return jsonInfo
    }

}
