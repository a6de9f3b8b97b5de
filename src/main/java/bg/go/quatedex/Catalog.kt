/*
 * Mutable record pairing one catalog's title with its numeric id and logo string.
 */
package bg.go.quatedex

data class Catalog (
    var title: String,
    var catalId: Int,
    var catalogChannelLogo: String,
)
