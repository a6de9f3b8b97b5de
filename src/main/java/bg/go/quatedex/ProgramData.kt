/*
 * Carries one programme guide entry, with every field kept as a string, including the times and
 * the channel id.
 */
package bg.go.quatedex

data class ProgramData(
    val id: String,
    val channel_id: String,
    val start: String,
    val title: String,
    val description: String,
    val end: String,
    val end_s: String,
    val saved: String,
    val secs: String,
    val start_s: String,
    val start_u: String,
    val stop_calc: String,
    val tv_date: String
)
