/*
 * Mutable record bundling an entry's day, date, start and stop strings, description, channel id,
 * season and episode.
 */
package bg.go.quatedex

data class CatalogItem(
    var id: Int,
    var dayOfWeek: String,
    var date: String,
    var start: String,
    var stop: String,
    var description: String,
    var channel_id: Int,
    var season: Int,
    var episode: Int,
    var ymd: String

)
