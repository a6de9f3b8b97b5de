/*
 * Immutable record of a picked show's title, times and dates, all as strings.
 */
package bg.go.quatedex

data class CatalogPickedShowData(
    val title: String,
    val startTime: String,
    val endTime: String,
    val exactDate: String,
    val ymd: String
)
