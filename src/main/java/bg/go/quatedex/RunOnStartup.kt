/*
 * On device boot, opens SplashScreenActivityTV only when the saved autostart flag is true; the
 * flag defaults to false, so nothing launches until it has been stored.
 */
package bg.go.quatedex

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences

class RunOnStartup : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val checkboxPrefs: SharedPreferences = context.getSharedPreferences("checkboxPrefs", Context.MODE_PRIVATE)
        val isChecked = checkboxPrefs.getBoolean("autostartChecked", false)

        if (isChecked && intent.action == Intent.ACTION_BOOT_COMPLETED) {
            val launchIntent = Intent(context, SplashScreenActivityTV::class.java)
            // A receiver's context has no activity task, so starting an activity from here needs
            // NEW_TASK.
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(launchIntent)
        }
    }
}
