/*
 * Mutable data class holding one catalog entry's title, schedule strings, description and channel
 * fields.
 */
package bg.go.quatedex

data class CatalogMovies(
    var title: String,
    var id: Int,
    var dayOfWeek: String,
    var date: String,
    var start: String,
    var stop: String,
    var description: String,
    var channel_id: Int,
    var channel_logo: String,
    var ymd: String
)
