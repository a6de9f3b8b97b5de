package bg.go.quatedex

import android.app.Application
import com.jakewharton.threetenabp.AndroidThreeTen

class QuatedexGO : Application() {
    override fun onCreate() {
        super.onCreate()
        // Time zone data is loaded here because the adapter's date parsing relies on ThreeTen.
        AndroidThreeTen.init(this)
        // The remembered password's key lives in this app's own preferences.
        SecretCipher.init(this)
    }
}
