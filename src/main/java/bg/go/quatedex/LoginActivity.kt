/*
 * Handles sign-in: it shows a username and password form or logs in again with stored credentials,
 * posts the credentials together with device details to the login endpoint, and opens MainActivity
 * on success. onCreate binds the views, then checkSavedCredentials decides whether to send a
 * request at once or only show the form. Each login goes through checkAuthWith, which builds its
 * body with createRequestJson and handles the reply on an OkHttp worker thread. Because of that,
 * every UI change from the callback is sent to the main thread. Process-wide state lives in
 * AppGlobals (token, user and device ids, the auto-login flag), and the remember-me choice and
 * stored credentials live in SharedPreferences.
 */
package bg.go.quatedex

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.opengl.GLES10
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.Editable
import android.util.DisplayMetrics
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import java.io.BufferedReader
import java.io.FileReader
import java.io.IOException
import java.io.RandomAccessFile
import java.util.TimeZone
import javax.microedition.khronos.egl.EGL10
import javax.microedition.khronos.egl.EGLContext
import kotlin.math.log10
import kotlin.math.pow
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject

class LoginActivity : AppCompatActivity() {
    private lateinit var usernameEditText: EditText
    private lateinit var passwordEditText: EditText
    private lateinit var loginButton: Button
    private lateinit var loginPage: LinearLayout
    /**
     * Lazy, so AppPrefs is only built on first use inside onCreate rather than when the activity
     * object is constructed.
     */
    private val prefs by lazy { AppPrefs(this) }

    /**
     * The shared OkHttp client from ApiClient; every login request here is enqueued on it.
     */
    private val client = ApiClient.http

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        // Registered before anything else, so back presses on this screen always open the exit
        // dialog instead of closing the activity.
        setupCustomBackPressLogic()

        loginPage = findViewById(R.id.login_page)
        usernameEditText = findViewById(R.id.usernameEditText)
        passwordEditText = findViewById(R.id.passwordEditText)
        loginButton = findViewById(R.id.loginButton)

        // Has to run after the views are bound, because it may fill the form or start a login
        // straight away.
        checkSavedCredentials()

        val remember = findViewById<CheckBox>(R.id.remember_me_checkbox)
        remember.isChecked = prefs.rememberMe
        // The choice is saved as soon as the box changes, not only when a login succeeds.
        remember.setOnCheckedChangeListener { _, checked -> prefs.rememberMe = checked }

        loginButton.setOnClickListener {
            val username = usernameEditText.text.toString()
            val password = passwordEditText.text.toString()
            checkAuthWith(username, password, remember.isChecked)
        }
    }

    private fun checkSavedCredentials() {
        val prefsPin = getSharedPreferences("pinPrefs", Context.MODE_PRIVATE)
        // Seeds a default PIN only when none is stored, so a PIN that is already set is never
        // overwritten.
        if (prefsPin.getString("pin", "").toString().isEmpty()) {
            prefsPin.edit().putString("pin", "000000").apply()
        }

        setEpgCompactMode()

        val prefs = getSharedPreferences("loginPrefs", Context.MODE_PRIVATE)
        val t = prefs.getString("t", "").toString()
        val username = prefs.getString("loginName", "").toString()
        val password = SecretCipher.decrypt(prefs.getString("loginPass", "").toString())
        val remember = findViewById<CheckBox>(R.id.remember_me_checkbox)
        remember.isChecked = this.prefs.rememberMe
        // Restores the saved token into AppGlobals before any request, so later screens see it
        // even when no auto-login happens.
        AppGlobals.token = t

        if (remember.isChecked && username.isNotEmpty() && password.isNotEmpty()) {
            // The auto-login only fires once the flag is already true. On the first pass in a
            // process the flag is false, so the form is filled for the user to confirm and the
            // flag is set for the next visit to this screen.
            if (AppGlobals.doesAutoLogin) {
                checkAuthWith(username, password, remember.isChecked)
            } else {
                AppGlobals.doesAutoLogin = true
                fillForm(username, password)
            }
        } else loginPage.visibility = View.VISIBLE
    }

    /**
     * One-time default: on a screen that is not large, compact EPG is turned on and the default
     * flag is cleared, so this never runs again and the user's later choice is kept. On large
     * screens both values are left as they are.
     */
    private fun setEpgCompactMode() {
        if (!getIsLargeScreen() && prefs.compactEpgIsDefault) {
            prefs.compactEpgIsDefault = false
            prefs.compactEpg = true
        }
    }

    /**
     * Masks the size bits of screenLayout, so LARGE or XLARGE gives true and SMALL, NORMAL or
     * UNDEFINED gives false.
     */
    private fun getIsLargeScreen() =
        (resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK).let { size ->
            size == Configuration.SCREENLAYOUT_SIZE_LARGE || size == Configuration.SCREENLAYOUT_SIZE_XLARGE
        }

    private fun checkAuthWith(username: String, password: String, rememberMeChecked: Boolean) {
        Utils.showLoading(this)
        val request = Request.Builder()
            .url("https://service.example/api/?action=login")
            .post(ApiClient.toJsonBody(createRequestJson(username, password)))
            .build()
        // Both callbacks run on an OkHttp worker thread. UI work therefore goes through
        // runOnUiThread or through helpers that post to the main looper.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Utils.hideLoading()
                runToastWith("Грешка в услугата (№1)! Пробвайте пак по-късно!")
                runToastWith("Проверете интернета и датата на устройството!")
                // On a network failure the form is shown again with the credentials that were
                // tried, including those from an auto-login, so the user can retry.
                runOnUiThread { fillForm(username, password) }
            }

            override fun onResponse(call: Call, response: Response) {
                Utils.hideLoading()
                val jsonObject: JSONObject
                val authCode: Int
                val msg: String
                val auth: Boolean
                try {
                    jsonObject = JSONObject(response.body!!.string())
                    authCode = jsonObject.getInt("auth_code")
                    msg = jsonObject.getString("msg")
                    auth = jsonObject.getBoolean("auth")
                } catch (e: Exception) {
                    runToastWith("Грешка в услугата (№2)! Пробвайте пак по-късно!")
                    runOnUiThread { fillForm(username, password) }
                    return
                }
                if (auth) {
                    val id = jsonObject.getString("id")
                    val t = jsonObject.getString("t")
                    AppGlobals.token = t
                    AppGlobals.userID = id

                    if (rememberMeChecked) {
                        // Credentials are written only when remember-me was ticked at the moment
                        // the login started. The token still goes into AppGlobals either way.
                        saveCredentials(id, t, username, password)
                    }

                    val mainActivity = Intent(this@LoginActivity, MainActivity::class.java)
                    startActivity(mainActivity)
                    // Finishing removes the login screen from the back stack, so back from
                    // MainActivity does not return here.
                    finish()
                } else {
                    runOnUiThread { fillForm(username, password) }
                    // An auth_code of 6 opens the deactivation dialog. Any other refusal shows the
                    // server's own msg.
                    if (authCode == 6) openDeactivatedDialog() else runToastWith(msg)
                }
            }
        })
    }

    /**
     * Needed because EditText.text only accepts an Editable, not a String.
     */
    private fun String.toEditable(): Editable = Editable.Factory.getInstance().newEditable(this)

    private fun fillForm(username: String, password: String) {
        loginPage.visibility = View.VISIBLE
        usernameEditText.text = username.toEditable()
        passwordEditText.text = password.toEditable()
    }

    private fun openDeactivatedDialog() {
        // Posted to the main looper because it is called from the OkHttp callback thread.
        Handler(Looper.getMainLooper()).post {
            val dialogView = layoutInflater.inflate(R.layout.dialog_deactivated, null)
            val alertDialogBuilder = AlertDialog.Builder(this)
            alertDialogBuilder.setView(dialogView)
            val alertDialog = alertDialogBuilder.create()
            val deviceDeactivatedButton =
                dialogView.findViewById<Button>(R.id.deviceDeactivatedBtn)
            val deviceReloginButton = dialogView.findViewById<Button>(R.id.deviceReloginBtn)
            deviceDeactivatedButton.requestFocus()
            // Closes every activity in this task and then ends the process.
            deviceDeactivatedButton.setOnClickListener { alertDialog.dismiss(); finishAffinity(); System.exit(0) }
            // Only dismisses the dialog, leaving the form that onResponse has already refilled.
            deviceReloginButton.setOnClickListener { alertDialog.dismiss() }
            alertDialog.show()
        }
    }

    /**
     * Besides building the body, this stores the ANDROID_ID in AppGlobals.devID as a side effect.
     * The body holds the credentials together with build, screen, time zone, RAM, CPU and GPU
     * details.
     */
    private fun createRequestJson(username: String, password: String): JSONObject {
        val deviceId =
            Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
        val manufacturer = Build.MANUFACTURER
        val deviceModel = Build.MODEL
        val appVersion = "v4.0.0G"
        val androidVersion = Build.VERSION.RELEASE
        val osVersion = Build.VERSION.SDK_INT
        val displayMetrics = DisplayMetrics()
        // Fills the metrics from the default display, so width and height are in pixels for the
        // current orientation.
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        val screenWidth = displayMetrics.widthPixels
        val screenHeight = displayMetrics.heightPixels
        val timeZoneName = TimeZone.getDefault().id

        val total_ram = getTotalRAM()
        val cpu = getCPU()
        val gpu = getGPU()

        val deviceInfo = JSONObject()
        deviceInfo.put("device_id", deviceId)
        deviceInfo.put("manufacturer", manufacturer)
        deviceInfo.put("model", deviceModel)
        deviceInfo.put("app_version", appVersion)
        deviceInfo.put("android_version", androidVersion)
        deviceInfo.put("os_version", osVersion)
        deviceInfo.put("screen_width", screenWidth)
        deviceInfo.put("screen_height", screenHeight)
        deviceInfo.put("time_zone", timeZoneName)
        deviceInfo.put("user", username)
        deviceInfo.put("password", password)
        deviceInfo.put("total_ram", total_ram)
        deviceInfo.put("cpu", cpu)
        deviceInfo.put("gpu", gpu)

        AppGlobals.devID = deviceId
        return deviceInfo
    }

    private fun getTotalRAM(): String {
        val mi = ActivityManager.MemoryInfo()
        val activityManager =
            getSystemService(ACTIVITY_SERVICE) as ActivityManager
        activityManager.getMemoryInfo(mi)
        // totalMem is the total RAM the kernel can see, formatted through formatBytes, for example
        // "3.00 GB".
        return formatBytes(mi.totalMem)
    }

    private fun getCPU(): String {
        try {
            val reader = BufferedReader(FileReader("/proc/cpuinfo"))
            var cpuInfo = reader.readLines()
            reader.close()
            // Drops lines until the first one that starts with "Hardware". If there is none, the
            // list ends up empty.
            cpuInfo = cpuInfo.dropWhile{!it.startsWith("Hardware")}
            // For a line such as "Hardware : X" this takes the text after the first colon,
            // trimmed, giving "X". If there is no such line or no colon, Build.HARDWARE is used
            // instead.
            val hardware = cpuInfo.firstOrNull()?.split(":")?.getOrNull(1)?.trim() ?: Build.HARDWARE
            return hardware
        } catch (e: Exception) {
            return Build.HARDWARE
        }
    }

    private fun getCPUDetailed(): String {
        try {
            val reader = BufferedReader(FileReader("/proc/cpuinfo"))
            val cpuInfo = reader.readLines()
            reader.close()
            Log.e("CPU Info", cpuInfo.joinToString(separator = "\n"))
            return cpuInfo.toString()
        } catch (e: Exception) {
            return Build.HARDWARE
        }
    }

    private fun getGPU(): String {
        val egl = EGLContext.getEGL() as EGL10
        val display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY)
        // The renderer is queried after only initializing the EGL display. If the query yields
        // null, "Unknown GPU" is returned instead.
        egl.eglInitialize(display, null)
        val gpuInfo = GLES10.glGetString(GLES10.GL_RENDERER)
        egl.eglTerminate(display)
        return gpuInfo ?: "Unknown GPU"
    }

    private fun getMediaPerformanceClass(): Int {
        // MEDIA_PERFORMANCE_CLASS exists only from API 31 on, so older devices get -1.
        return if (Build.VERSION.SDK_INT >= 31) Build.VERSION.MEDIA_PERFORMANCE_CLASS else -1
    }

    private fun getCpuUsage(): Float {
        try {
            val reader = RandomAccessFile("/proc/stat", "r")
            val load = reader.readLine()
            val toks: List<String> = load.split(Regex(" +")) // cpu#  usertime  nicetime  systemtime  idletime
            var idle1 = toks[4].toLong()
            // Adds up the seven time columns after the "cpu" label of the first /proc/stat line,
            // and column 4 is the idle time.
            var cpu1 = toks.slice(1..7).map { it.toLong() }.sum()
            Thread.sleep(360)
            reader.seek(0)
            val load2 = reader.readLine()
            reader.close()
            val toks2: List<String> = load2.split(Regex(" +"))
            var idle2 = toks2[4].toLong()
            var cpu2 = toks2.slice(1..7).map { it.toLong() }.sum()
            // Busy share between the two samples. For example, totals 1000 and then 1100 with idle
            // 800 and then 860 give (100 − 60) / 100 × 100 = 40%. Any exception returns -1.
            return ((cpu2 - cpu1) - (idle2 - idle1)).toFloat() / (cpu2 - cpu1) * 100
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        return -1f
    }

    private fun getAvailMem(): String {
        val activityManager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val memoryInfo = ActivityManager.MemoryInfo()
        activityManager.getMemoryInfo(memoryInfo)

        return formatBytes(memoryInfo.availMem)
    }

    private fun formatBytes(bytes: Long): String {
        if (bytes < 0) {
            return "Invalid size"
        }

        if (bytes == 0L) {
            return "0 B"
        }

        val units = arrayOf("B", "KB", "MB", "GB", "TB")
        // The number of whole 1024 steps. For example, 3,221,225,472 bytes gives log1024 ≈ 3.17,
        // so 3 and "GB", and the value is divided by 1024³ to give "3.00 GB".
        val digitGroups = (log10(bytes.toDouble()) / log10(1024.0)).toInt()

        // Formats with the default locale, so the decimal separator follows the device's language.
        return String.format(
            "%.2f %s",
            bytes / 1024.0.pow(digitGroups.toDouble()),
            units[digitGroups]
        )
    }

    private fun saveCredentials(id: String, t: String, loginName: String, loginPass: String) {
        getSharedPreferences(
            "loginPrefs", Context.MODE_PRIVATE
        ).edit()
            .putString("id", id)
            .putString("t", t)
            .putString("loginName", loginName)
            .putString("loginPass", SecretCipher.encrypt(loginPass))
            .apply()
    }

    private fun setupCustomBackPressLogic() {
        val backCallback: OnBackPressedCallback = object : OnBackPressedCallback(
            true  // default to enabled
        ) {
            override fun handleOnBackPressed() {
                displayExitConfirmationDialog()
            }
        }
        // Tied to this activity's lifecycle, so the dispatcher drops the callback when the
        // activity is destroyed.
        onBackPressedDispatcher.addCallback(this, backCallback)
    }

    private fun displayExitConfirmationDialog() {
        val builder = AlertDialog.Builder(this)
        val inflater = LayoutInflater.from(this)
        val dialogView = inflater.inflate(R.layout.custom_alert_dialog, null)
        val dialogMessageTextView = dialogView.findViewById<TextView>(R.id.alertDialogTitle)
        val exitAppActualButton = dialogView.findViewById<AppCompatButton>(R.id.exitAppButton)
        val positiveBtn = dialogView.findViewById<AppCompatButton>(R.id.positiveButton)
        val negativeBtn = dialogView.findViewById<AppCompatButton>(R.id.negativeButton)

        dialogMessageTextView.text = "Изход от приложението?"
        positiveBtn.text = "Изход"
        negativeBtn.text = "Отказ"

        builder.setView(dialogView)
        val dialog = builder.create()
        // Focus starts on the cancel button.
        negativeBtn.requestFocus()

        positiveBtn.setOnClickListener {
            finishAffinity()
            dialog.dismiss()
        }

        negativeBtn.setOnClickListener { dialog.dismiss() }
        // The layout's own exit button is hidden, so the positive button is the only way out.
        exitAppActualButton.visibility = View.GONE
        dialog.show()
    }

    private fun runToastWith(message: String) {
        // Posting to the main looper lets this be called from any thread, including the OkHttp
        // callbacks. The toast appears at the top, 10 px down.
        Handler(Looper.getMainLooper()).post {
            val toast = Toast.makeText(this, message, Toast.LENGTH_LONG)
            toast.setGravity(Gravity.TOP or Gravity.CENTER_HORIZONTAL, 0, 10)
            toast.show()
        }
    }
}
