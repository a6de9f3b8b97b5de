/*
 * Wraps two private SharedPreferences files as typed properties, with on/off settings in one file
 * and controller seek amounts in the other. Each property reads and writes its key through the
 * boolean or long delegate, which is given the key and a default value.
 */
package bg.go.quatedex

import android.content.Context
import android.content.SharedPreferences

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class AppPrefs(context: Context) {
    private val checkboxes = context.getSharedPreferences("checkboxPrefs", Context.MODE_PRIVATE)
    private val controller: SharedPreferences = context.getSharedPreferences("controllerPrefs", Context.MODE_PRIVATE)
    var autostart by checkboxes.boolean("autostartChecked", false)
    var compactEpg by checkboxes.boolean("compactChecked", false)
    var liteEpg by checkboxes.boolean("liteChecked", false)
    var syncRecordings by checkboxes.boolean("syncChecked", false)
    var usePin by checkboxes.boolean("pinChecked", true)
    var epgList by checkboxes.boolean("epgListChecked", true)
    var clock by checkboxes.boolean("clockChecked", false)
    var saveProgress by checkboxes.boolean("progressChecked", false)
    var rememberMe by checkboxes.boolean("rememberMeChecked", true)
    var compactEpgIsDefault by checkboxes.boolean("isDefault", true)

    /**
     * The default is 5 * 60 * 1000 = 300000 ms, five minutes.
     */
    var controllerMoveAmountMs by controller.long("controllerMoveAmount", 5 * 60 * 1000L)
    var sliderMoveAmountMs by controller.long("sliderMoveAmount", 30000L)
}

/**
 * A Boolean property kept under key in these preferences; a write is applied at once in memory
 * and saved in the background.
 */
private fun SharedPreferences.boolean(key: String, default: Boolean): ReadWriteProperty<Any?, Boolean> = object : ReadWriteProperty<Any?, Boolean> {
    override fun getValue(thisRef: Any?, property: KProperty<*>): Boolean = getBoolean(key, default)
    override fun setValue(thisRef: Any?, property: KProperty<*>, value: Boolean) = edit().putBoolean(key, value).apply()
}

/**
 * A Long property kept under key in these preferences, written the same way.
 */
private fun SharedPreferences.long(key: String, default: Long): ReadWriteProperty<Any?, Long> = object : ReadWriteProperty<Any?, Long> {
    override fun getValue(thisRef: Any?, property: KProperty<*>): Long = getLong(key, default)
    override fun setValue(thisRef: Any?, property: KProperty<*>, value: Long) = edit().putLong(key, value).apply()
}
