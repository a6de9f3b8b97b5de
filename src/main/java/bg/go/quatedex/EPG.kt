/*
 * Holds one programme-guide entry, filled by Gson from each JSON record's same-named fields.
 */
package bg.go.quatedex

data class EPG(
    val id: Int,
    val channel_id: Int,
    var start: String,
    var end: String,
    val title: String,
    val description: String,
    val saved: Boolean,
    val start_s: Int,
    val end_s: Int,
    val tv_date: String
)
