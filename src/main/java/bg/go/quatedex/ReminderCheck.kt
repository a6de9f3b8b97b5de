/*
 * Suspending entry point that just runs the activity's checkReminders.
 */
package bg.go.quatedex

internal suspend fun MainActivity.runReminderCheck() {
    checkReminders()
}
