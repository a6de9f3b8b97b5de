/*
 * Hosts the player and opens the programme-guide and catalog screens. openEPG shows or creates the
 * guide fragment tagged "First". It then shrinks the player into a corner, or hides it for compact
 * and lite layouts, and calls compactFragment to apply the layout once the fragment can be found.
 * openCatalog picks a fetch by AppGlobals.lastSelectedCatalogTab. getCatalogMovies and getCatalog
 * post the same catal_get request with a type from getJSONForCatalog, parse the "data" array on
 * OkHttp's background thread, publish the list to AppGlobals, then switch to the UI thread to hide
 * the loader and run the callback.
 */
package bg.go.quatedex

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LifecycleObserver
import androidx.media3.exoplayer.ExoPlayer
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

class MainActivity : AppCompatActivity(), AdapterView.OnItemSelectedListener, EpgFragment.MyCallback, OrderFragment.FragmentClosedListener, LifecycleObserver {

    /**
     * Used by both catalog fetches, while updateEpgLoad sends through ApiClient.http instead.
     */
    private val client: OkHttpClient = OkHttpClient()
    /**
     * Bound to the main looper, so the runnables posted by compactFragment run on the UI thread,
     * where fragment lookups and layout changes are allowed.
     */
    private val fragmentHandler = Handler(Looper.getMainLooper())

    private lateinit var exoPlayer: ExoPlayer
    private lateinit var exoPlayerView: LegacyStylePlayerView
    internal lateinit var epgListView: ListView

    /**
     * Both lists are built on OkHttp's callback thread, and reading either before its first
     * successful load throws UninitializedPropertyAccessException.
     */
    private lateinit var catalogList: ArrayList<Catalog>
    private lateinit var catalogMoviesList: ArrayList<CatalogMovies>

    private var isChannelListOpen = false
    private var isEpgOpened = false
    internal var isLive = false
    /**
     * Gates compactFragment's polling: the runnable only applies the layout or reschedules itself
     * while this is true, and clears it once the layout is applied.
     */
    private var isChecking = false

    /**
     * When offline it only shows a toast. When not live it hides the player controller. When live
     * it first closes the open EPG list and channel list so the guide does not open over them.
     */
    private fun openEPG() {
        if (isNetworkConnected(this)) {
            if (!isLive) {
                if (isExoPlayerControllerVisible()) {
                    exoPlayerView.useController = false
                }
            } else {
                if (epgListView.visibility == View.VISIBLE) {
                    closeEpgList()
                }
                if (isChannelListOpen) {
                    closeChannelList()
                }
            }
            // The start time is recorded only while no load time has been measured (epgLoadTime is
            // 0), so later openings do not restart the timing.
            if (AppGlobals.epgLoadTime == 0L) {
                AppGlobals.epgLoadStartTime = System.currentTimeMillis()
            }
            isEpgOpened = true
            // The lookup uses the same tag that compactFragment searches for, and the callback is
            // pointed at this activity in both branches.
            var epgFragment = supportFragmentManager.findFragmentByTag("First") as? EpgFragment
            if (epgFragment != null) {
                epgFragment.callback = this
                supportFragmentManager.beginTransaction().show(epgFragment).commit()
                Log.w("how_long", "openEPG fragment exist")
                // Clearing didScrollToBestProgramme before requestRefresh lets the already
                // existing fragment repeat that step on this opening.
                epgFragment.didScrollToBestProgramme = false
                epgFragment.requestRefresh()
                epgFragment.updateLayout(getIsCompactChecked())
            } else {
                Log.w("how_long", "openEPG new fragment")
                epgFragment = EpgFragment()
                epgFragment.callback = this
                val fragmentTransaction = supportFragmentManager.beginTransaction()
                // commit() only schedules the transaction, so the new fragment cannot be found by
                // tag straight away; compactFragment polls for it instead of updateLayout being
                // called here.
                fragmentTransaction.add(R.id.fragment_container, epgFragment, "First").commit()
            }
            // These three steps run after either branch: the number picker is hidden, the player
            // is resized and the layout is scheduled.
            hideNumberPicker()
            startSmallVideo()
            compactFragment()
        } else {
            toastWith("Няма интернет връзка.")
        }
    }

    /**
     * Reports the measured guide load time together with the user and device ids. Nothing is done
     * with the result or with a failure.
     */
    private fun updateEpgLoad() {
        val jsonBody = JSONObject()
        jsonBody.put("epg_load", AppGlobals.epgLoadTime)
        jsonBody.put("user_id", AppGlobals.userID)
        jsonBody.put("dev_id", AppGlobals.devID)

        val requestBody = ApiClient.toJsonBody(jsonBody)
        val request = Request.Builder()
            .url("https://portal.example/api/?action=update_epg_load")
            .post(requestBody)
            .addHeader("Content-Type", "application/json")
            .addHeader("h", AppGlobals.token)
            .build()
        ApiClient.http.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
            }

            override fun onResponse(call: Call, response: Response) {
                // Closing the response releases its connection even though the body is never read.
                response.close()
            }
        })
    }

    /**
     * Places the player in the bottom-left corner with 12 dp margins. In full mode it is 220×124
     * dp, a ratio of about 1.77, close to 16:9.
     */
    private fun startSmallVideo() {
        val lp = exoPlayerView.layoutParams as ViewGroup.MarginLayoutParams
        lp.bottomMargin = Utils.dpToPx(12)
        lp.leftMargin = Utils.dpToPx(12)
        if (!getIsCompactChecked() && !getIsLiteChecked()) {
            lp.width = Utils.dpToPx(220)
            lp.height = Utils.dpToPx(124)
        } else {
            // Compact and lite layouts hide the small player and stop playback
            exoPlayer.pause()
            // A size of 0×0 takes the player out of the layout, and the pause above keeps playback
            // from continuing while it cannot be seen.
            lp.width = Utils.dpToPx(0)
            lp.height = Utils.dpToPx(0)
        }
        // Assigning layoutParams back is what requests a new layout; changing lp alone would not.
        exoPlayerView.layoutParams = lp
    }

    /**
     * The first check runs after 500 ms. While isChecking is true and the fragment is missing, the
     * runnable posts itself again every 500 ms. If isChecking is false at the first tick, nothing
     * happens.
     */
    fun compactFragment() {
        // Retries every 500 ms until the EPG fragment exists, then applies the compact layout once
        fragmentHandler.postDelayed(object : Runnable {
            override fun run() {
                val fragment = supportFragmentManager.findFragmentByTag("First") as? EpgFragment
                if (fragment != null && isChecking) {
                    fragment.updateLayout(getIsCompactChecked())
                    isChecking = false
                } else if (isChecking) {
                    fragmentHandler.postDelayed(this, 500L)
                    Log.d("myLog", "timer tick")
                }
            }
        }, 500L)
    }

    /**
     * Tab 0 loads movies, 1 series, 2 shows and 3 kids; any other value loads nothing. The catalog
     * fragment is shown from the callback, which also runs after a network failure but not after a
     * parse error.
     */
    private fun openCatalog() {
        when (AppGlobals.lastSelectedCatalogTab) {
            0 -> getCatalogMovies { showCatalogFragment() }
            1 -> getCatalog("series") { showCatalogFragment() }
            2 -> getCatalog("show") { showCatalogFragment() }
            3 -> getCatalog("kids") { showCatalogFragment() }
        }
    }


    fun getCatalogMovies(callbackfn: (() -> Unit)?) {
        Utils.showLoading(this)
        val request = Request.Builder()
            .url("https://portal.example/api/?action=catal_get")
            .post(ApiClient.toJsonBody(getJSONForCatalog("movie")))
            .addHeader("h", AppGlobals.token)
            .build()

        client.newCall(request).enqueue(object : Callback {
            // The callback still runs after a network error, so the catalog opens with whatever
            // list AppGlobals already holds.
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    Utils.hideLoading()
                    toastWith("Грешка в услугата (№11)! Каталог 'филми' не е зареден.")
                    callbackfn?.invoke()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                val dataArray: JSONArray
                try {
                    // A null body, invalid JSON or a missing "data" array all end here with the
                    // №12 toast and a return that skips callbackfn.
                    val jsonObj = JSONObject(response.body?.string()!!)
                    dataArray = jsonObj.getJSONArray("data")
                } catch (e: Exception) {
                    runOnUiThread {
                        Utils.hideLoading()
                        toastWith("Грешка в услугата (№12)! Каталог 'филми' не е зареден.")
                    }
                    return
                }

                // The formatters are created per response, so no SimpleDateFormat instance, which
                // is not thread-safe, is shared between calls.
                catalogMoviesList = ArrayList()
                // The Bulgarian locale makes the "d MMM" and "EEEE" forms use Bulgarian month and
                // weekday names. The "HH:mm" form turns a start of "... 21:30:00" into "21:30".
                val bgLocale = Locale("bg", "BG")
                val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", bgLocale)
                val dateYMDFormat = SimpleDateFormat("yyyy-MM-dd", bgLocale)
                val dateFormatter = SimpleDateFormat("HH:mm", bgLocale)
                val dateFormatter2 = SimpleDateFormat("d MMM", bgLocale)
                val dateFormatter3 = SimpleDateFormat("EEEE", bgLocale)

                for (i in 0 until dataArray.length()) {
                    val catalogObject = dataArray.getJSONObject(i)

                    val dateString1 = catalogObject.getString("start")
                    val start: Date = dateFormat.parse(dateString1)
                    val startFormated = dateFormatter.format(start)

                    val dateString3 = catalogObject.getString("stop")
                    val stop: Date = dateFormat.parse(dateString3)
                    val stopFormated = dateFormatter.format(stop)

                    // The day, short date and year-month-day forms are all taken from the start
                    // value; stop feeds only the end time.
                    val date: Date = dateFormat.parse(dateString1)
                    val formattedDate = dateFormatter2.format(date)

                    val date2: Date = dateFormat.parse(dateString1)
                    val formattedDateYMD = dateYMDFormat.format(date2)

                    val formattedDay = dateFormatter3.format(date)

                    val chanID = catalogObject.getInt("channel_id")
                    catalogMoviesList.add(
                        CatalogMovies(
                            catalogObject.getString("title"),
                            catalogObject.getInt("id"),
                            formattedDay,
                            formattedDate,
                            startFormated,
                            stopFormated,
                            catalogObject.getString("description"),
                            catalogObject.getInt("channel_id"),
                            findChannelLogoBy(chanID),
                            formattedDateYMD,
                            )
                    )
                }

                // The list is published before the switch to the UI thread, so the callback can
                // read it from AppGlobals.
                AppGlobals.catalogMoviesList = catalogMoviesList

                runOnUiThread {
                    Utils.hideLoading()
                    callbackfn?.invoke()
                }
            }
        })
    }

    /**
     * Follows the same flow as getCatalogMovies for series, show and kids. typeInBG appears only
     * in the error toasts.
     */
    fun getCatalog(type: String, callbackfn: (() -> Unit)?) {
        Utils.showLoading(this)

        var typeInBG = ""
        when (type) {
            "series" -> typeInBG = "сериали"
            "show" -> typeInBG = "предавания"
            "kids" -> typeInBG = "детски"
        }

        val request = Request.Builder()
            .url("https://portal.example/api/?action=catal_get")
            .post(ApiClient.toJsonBody(getJSONForCatalog(type)))
            .addHeader("h", AppGlobals.token)
            .build()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    Utils.hideLoading()
                    toastWith("Грешка в услугата (№11)! Каталог '${typeInBG}' не е зареден.")
                    callbackfn?.invoke()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                val dataArray: JSONArray
                try {
                    val jsonObj = JSONObject(response.body?.string()!!)
                    dataArray = jsonObj.getJSONArray("data")
                } catch (e: Exception) {
                    runOnUiThread {
                        Utils.hideLoading()
                        toastWith("Грешка в услугата (№12)! Каталог '${typeInBG}' не е зареден.")
                    }
                    return
                }

                catalogList = ArrayList()

                for (i in 0 until dataArray.length()) {
                    val catalogObject = dataArray.getJSONObject(i)
                    // These entries read "chan_id" and "catal_id", where movie entries use
                    // "channel_id" and "id".
                    val chanID = catalogObject.getInt("chan_id")
                    catalogList.add(
                        Catalog(
                            catalogObject.getString("title"),
                            catalogObject.getInt("catal_id"),
                            findChannelLogoBy(chanID)
                        )
                    )
                }

                // The shared catalogList field is replaced on each call and stored under the key
                // for its type; any other type stores it nowhere.
                when (type) {
                    "series" -> AppGlobals.catalogSeriesList = catalogList
                    "show" -> AppGlobals.catalogShowsList = catalogList
                    "kids" -> AppGlobals.catalogKidsList = catalogList
                }

                runOnUiThread {
                    Utils.hideLoading()
                    callbackfn?.invoke()
                }
            }
        })
    }

    /**
     * Builds the request body shared by both catalog fetches: the user id, the device id and the
     * catalog type string.
     */
    private fun getJSONForCatalog(type: String): JSONObject {
        val jsonInfo = JSONObject()
        jsonInfo.put("user_id", AppGlobals.userID)
        jsonInfo.put("dev_id", AppGlobals.devID)
        jsonInfo.put("type", type)
        return jsonInfo
    }
}
