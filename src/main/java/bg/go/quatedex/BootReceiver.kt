/*
 * Starts LoginActivity once the device finishes booting, but only when the user has turned
 * autostart on.
 */
package bg.go.quatedex

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class BootReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        if (context == null || intent?.action != "android.intent.action.BOOT_COMPLETED") return
        if (!AppPrefs(context).autostart) return
        val launchIntent = Intent(context, LoginActivity::class.java)
        // The launch comes from a receiver context rather than an activity, so a new task is
        // needed.
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(launchIntent)
    }
}
