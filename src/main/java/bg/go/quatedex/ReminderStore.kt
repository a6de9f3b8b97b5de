/*
 * Keeps the programme reminders in the app's SharedPreferences as a JSON array of Reminder.toJson
 * objects, so they survive a restart. save adds one (replacing a reminder for the same programme),
 * and takeDue hands back the reminders whose start time has come and drops them from the store, so
 * each one is shown once. Every instance works on the same preferences file, under one lock.
 */
package bg.go.quatedex

import android.content.Context

import org.json.JSONArray

class ReminderStore(context: Context) {
    private val prefs = context.getSharedPreferences("reminderPrefs", Context.MODE_PRIVATE)

    fun save(reminder: Reminder) = synchronized(LOCK) {
        write(read().filter { it.progId != reminder.progId } + reminder)
    }

    /**
     * Due means the start (epoch seconds) is now or earlier.
     */
    fun takeDue(): List<Reminder> = synchronized(LOCK) {
        val nowS = System.currentTimeMillis() / 1000
        val (due, waiting) = read().partition { it.startS <= nowS }
        if (due.isNotEmpty()) write(waiting)
        due
    }

    private fun read(): List<Reminder> {
        val array = JSONArray(prefs.getString(KEY, "[]"))
        return (0 until array.length()).map { Reminder.fromJson(array.getJSONObject(it)) }
    }

    private fun write(reminders: List<Reminder>) {
        val array = JSONArray()
        reminders.forEach { array.put(it.toJson()) }
        prefs.edit().putString(KEY, array.toString()).commit()
    }

    private companion object {
        const val KEY = "reminders"
        val LOCK = Any()
    }
}
