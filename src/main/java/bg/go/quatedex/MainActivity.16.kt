/*
 * Runs the player screen's background chores on the main looper. A reminder poll fetches due
 * reminders every 30 seconds and shows one dialog per reminder; confirming a dialog points the
 * playback state at that show and asks for live or recorded playback. A clock label is updated at
 * each full minute, and a version dialog appears once per stored version string. The fields
 * currentChannelPosition, showStartTimeInMS, currentShowProgId and isLive are shared playback
 * state. rememberPlayerPosition and saveSyncTime read them together with exoPlayer, so channelList
 * and exoPlayer must be assigned before either is called.
 */
package bg.go.quatedex

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.lifecycleScope
import androidx.media3.exoplayer.ExoPlayer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import org.threeten.bp.LocalTime
import org.threeten.bp.format.DateTimeFormatter

class MainActivity : AppCompatActivity(), AdapterView.OnItemSelectedListener, EpgFragment.MyCallback,
    OrderFragment.FragmentClosedListener, LifecycleObserver {

    private lateinit var channelList: ArrayList<Channel>
    private lateinit var exoPlayer: ExoPlayer
    private lateinit var reminderRunnable: Runnable
    private lateinit var clockRunnable: Runnable
    private lateinit var clockView: TextView
    /**
     * Index into channelList for the playing channel; progress and sync saving read channelId and
     * channelRec through it.
     */
    private var currentChannelPosition = 0
    /**
     * Show start and end as milliseconds; adding exoPlayer.currentPosition to the start gives the
     * absolute point being watched.
     */
    private var showEndTimeInMS = 0L
    private var currentShowProgId = 0L
    private var showStartTimeInMS = 0L
    /**
     * Written only by saveSyncTime.
     */
    private var syncLoadTimeInMS = 0L
    private var isRequestInProgress = false
    private var currentToast: Toast? = null
    private var currentShowCurrentDate = ""
    private var isLive = false
    /**
     * All three handlers post to the main looper, so their runnables can touch views directly.
     */
    private val reminderHandler = Handler(Looper.getMainLooper())
    private val fragmentHandler = Handler(Looper.getMainLooper())
    private val clockHandler = Handler(Looper.getMainLooper())

    /**
     * The store is read on the IO dispatcher, and the loop runs back on the caller's context,
     * which is lifecycleScope's main thread. Several due reminders open several stacked dialogs.
     */
    private suspend fun checkReminders() {
        val reminders = withContext(Dispatchers.IO) {
            getReminderStore().takeDue()
        }
        for (r in reminders) {
            openReminderDialog(r)
        }
    }

    private fun openReminderDialog(r: Reminder) {
        val showName    = r.showName
        val channelName = r.channelName
        // startS is in seconds; multiplying by the Long 1000L keeps the product in Long range.
        val dateObj     = Date(r.startS * 1000L)
        // Bulgarian locale so EEEE gives the weekday name in Bulgarian; 'на' is a quoted literal
        // in the pattern.
        val sdfTime     = SimpleDateFormat("HH:mm", Locale("bg", "BG"))
        val sdfDate     = SimpleDateFormat("EEEE 'на' dd.MM", Locale("bg", "BG"))
        val startTimeStr = sdfTime.format(dateObj)
        val startDateStr = sdfDate.format(dateObj)
        val message = "Предаването '$showName' по канал '$channelName' започващо в $startTimeStr в $startDateStr, което пожелахте да гледате, е достъпно."
        val dialogView = LayoutInflater.from(this).inflate(R.layout.custom_alert_dialog, null)
        dialogView.findViewById<TextView>(R.id.alertDialogTitle).text = message
        // Safe call: if the layout has no such button, findViewById returns null and nothing is
        // hidden.
        dialogView.findViewById<Button>(R.id.exitAppButton)?.visibility = View.GONE
        val builder = AlertDialog.Builder(this).setView(dialogView)
        val alertDialog = builder.create()
        val positiveButton = dialogView.findViewById<Button>(R.id.positiveButton).apply { text = "Стартиране" }
        val negativeButton = dialogView.findViewById<Button>(R.id.negativeButton).apply { text = "Отмяна" }
        positiveButton.setOnClickListener { alertDialog.dismiss(); playReminderShow(r.channelId, r.progId, r.endS, r.isRecorded) }
        negativeButton.setOnClickListener { alertDialog.dismiss() }
        // Starts key focus on the confirm button.
        positiveButton.requestFocus()
        alertDialog.show()
    }

    private fun playReminderShow(channelId: Int, progId: Long, endS: Long, isRecorded: Int) {
        val now = System.currentTimeMillis() / 1000L
        // Compared in seconds. With endS = 1000 and now = 1001 the show has ended, so it can only
        // be played if the channel records (isRecorded == 1).
        val isShowEnded = now > endS
        if (isShowEnded && isRecorded != 1) {
            toastWith("Съжаляваме, но предаването вече е свършило, а каналът не се записва.")
            return
        }
        // Overlays are closed before playback starts.
        closeChannelList()
        closeEpgList()
        closeTopBar()
        isRequestInProgress = true
        // Positions the playback state on the reminder's channel so later progress and sync saves
        // use this channel.
        currentChannelPosition = channelList.indexOfFirst { it.channelId == channelId }
        currentShowProgId = progId
        lifecycleScope.launch(Dispatchers.Main) {
            // An ended show is requested as a recording, with progId passed as programTime;
            // otherwise the live show is requested.
            if (isShowEnded) {
                onRecordedShowRequested(
                    channelId = channelId,
                    programTime = progId,
                    isChecked = getIsSaveProgressChecked(),
                    isSyncChecked = getIsSyncChecked()
                )
            } else {
                onNewShowRequested(
                    channelId = channelId,
                    isChecked = getIsSaveProgressChecked(),
                    isSyncChecked = getIsSyncChecked()
                )
            }
        }
    }

    private fun startReminderChecker() {
        // Removing any earlier runnable keeps repeated starts from chaining two 30-second loops.
        stopReminderChecker()         // гарантира само един таск
        reminderRunnable = object : Runnable {
            override fun run() {
                // Each tick launches its own coroutine, so a slow store read does not delay the
                // next post.
                lifecycleScope.launch { checkReminders() }
                reminderHandler.postDelayed(this, 30_000L)
            }
        }
        reminderHandler.post(reminderRunnable)
    }

    private fun stopReminderChecker() {
        // Reading a lateinit property before it is assigned throws, so the check guards the first
        // call.
        if (::reminderRunnable.isInitialized) reminderHandler.removeCallbacks(reminderRunnable)
    }

    private fun checkNewVersion() {
        val prefs: SharedPreferences = getSharedPreferences("VersionCheck", MODE_PRIVATE)
        // On first run the default is empty, which never equals currentVersion, so the dialog is
        // shown.
        val savedVersion = prefs.getString("last_version_name", "")
        val currentVersion = "v4.0.0"
        if (currentVersion != savedVersion) {
            fragmentHandler.postDelayed({
                // The activity may have begun finishing during the 1500 ms delay.
                if (!isFinishing && !isDestroyed) {
                    try {
                        openVersionDialog()
                        // The version is saved only after openVersionDialog returns normally; if
                        // it throws, the dialog is tried again on the next call.
                        prefs.edit().putString("last_version_name", currentVersion).apply()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }, 1500)
        }
    }

    private fun logout(doesForget: Boolean) {
        // Only a forgetful logout wipes loginPrefs; otherwise the saved login survives for
        // LoginActivity.
        if (doesForget) {
            val sharedPreferences = getSharedPreferences("loginPrefs", MODE_PRIVATE)
            sharedPreferences.edit().clear().apply()
        }
        val intent = Intent(this, LoginActivity::class.java)
        startActivity(intent)
        finish()
    }

    /**
     * Cancelling the previous toast makes a new message replace the old one instead of queuing
     * behind it.
     */
    private fun toastWith (message: String) {
        // Ако има активен Toast, го спираме
        currentToast?.cancel()
        // Създаваме нов Toast и го запазваме
        currentToast = Toast.makeText(this, message, Toast.LENGTH_LONG)
        // Задаваме позиция горе (по подразбиране е долу)
        currentToast?.setGravity(Gravity.TOP, 0, 0)
        currentToast?.show()
    }

    private fun isNetworkConnected(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // From API 23 only Wi-Fi, cellular or Ethernet transports count as connected; hasTransport
        // does not check that the internet is reachable.
        return if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            val network = connectivityManager.activeNetwork ?: return false
            val networkCapabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                    networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                    networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
        } else {
            // Fallback за стари версии
            val networkInfo = connectivityManager.activeNetworkInfo
            return networkInfo != null && networkInfo.isConnected
        }
    }

    /**
     * Finishes this activity and all activities below it with the same affinity in the task.
     */
    private fun closeApp() { finishAffinity() }

    private fun rememberPlayerPosition () {
        // Live playback has no fixed offset, so only recorded or catch-up playback is saved.
        if (!isLive && getIsSaveProgressChecked()) {
            // Example: start 72_000_000 (20:00) plus a position of 900_000 saves 72_900_000.
            val rememberTime = showStartTimeInMS + exoPlayer.currentPosition
            val rememberShowDate = currentShowCurrentDate
            val rememberChanId = channelList[currentChannelPosition].channelId
            val rememberShowId = currentShowProgId
            // Съхранение на данни чрез SharedPreferences
            val sh: SharedPreferences = getSharedPreferences("rememberProgress", Context.MODE_PRIVATE)
            // commit writes synchronously, so the values are on disk before the method returns.
            sh.edit()
                .putLong("rememberTime", rememberTime)
                .putInt("rememberChanId", rememberChanId)
                .putLong("rememberShowId", rememberShowId)
                .putString("rememberShowDate", rememberShowDate).commit() // .commit е бавен, но гарантиран
        }
    }

    private fun getTotalDurationInMS (): Long {
        // Изчисляване на времетраенето на предаването в милисекунди
        if (showEndTimeInMS < showStartTimeInMS) { // Проверяваме дали предаването минава през полунощ
            showEndTimeInMS += 24 * 60 * 60 * 1000 // Добавяме 24 часа (86 400 000 мс)
        }
        return showEndTimeInMS - showStartTimeInMS
    }

    /**
     * Identifies the user and device from AppGlobals.
     */
    private fun getJSON (): JSONObject {
        val jsonInfo = JSONObject()
        jsonInfo.put("user_id", AppGlobals.userID)
        jsonInfo.put("dev_id", AppGlobals.devID)
        return jsonInfo
    }

    private fun saveSyncTime () {
        if (getIsSyncChecked() && !isLive) {
            // Only a channel with channelRec == 1 stores a sync point; for any other value
            // syncLoadTimeInMS keeps its previous value.
            when (channelList[currentChannelPosition].channelRec) {
                1 -> {
                    syncLoadTimeInMS = showStartTimeInMS + exoPlayer.currentPosition
                }
            }
        }
    }

    private fun getIsLargeScreen(): Boolean {
        // The mask isolates the size bits of screenLayout; only LARGE and XLARGE count as large.
        val screenSize: Int = resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK
        return screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE || screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE
    }

    private fun startClock() {
        stopClock() // Спираме предишния runnable, ако съществува, за да нямаме дублирани задачи

        // The view is looked up again on each start.
        clockView = findViewById<TextView>(R.id.clockTextView)

        clockRunnable = Runnable {
            val currentTime = LocalTime.now()
            val formatter = DateTimeFormatter.ofPattern("HH:mm")
            val formattedTime = currentTime.format(formatter)

            clockView.text = formattedTime

            // Изчисляваме колко милисекунди остават до следващата пълна минута
            val secondsUntilNextMinute = 60 - currentTime.second
            val delayMillis = secondsUntilNextMinute * 1000L

            // Планираме следващото изпълнение
            clockHandler.postDelayed(clockRunnable, delayMillis)
        }

        // Стартираме първоначалното изпълнение
        clockHandler.post(clockRunnable)
        clockView.visibility = View.VISIBLE
    }

    /**
     * Removes pending clock ticks; before startClock has ever run there is nothing to remove.
     */
    private fun stopClock() {
        // Премахване на postDelayed задачите, за да спрем ненужното повторение на часовника
        if (::clockRunnable.isInitialized) {
            clockHandler.removeCallbacks(clockRunnable)
        }
    }

}
