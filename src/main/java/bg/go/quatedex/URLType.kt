/*
 * MP4 and HLS stream kinds, each carrying a url that can be reassigned.
 */
package bg.go.quatedex

enum class URLType(var url: String)
{
    MP4(""),
    HLS("")
}
