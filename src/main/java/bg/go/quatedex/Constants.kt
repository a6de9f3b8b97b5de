/*
 * Holds the server base address, the API query prefix built from it, and the action names that are
 * appended to that prefix for each request.
 */
package bg.go.quatedex

object Constants
{
    const val BASE_URL      = "https://tv.example"
    const val API_URL       = "$BASE_URL/api/?action="
    const val API_VERSION   = "get_ver"
    const val API_CATEGORIES= "get_cats"
    const val API_CHANNELS  = "get_channels"
    const val API_LOGIN     = "login"
    const val API_CATALOG   = "catal_get"
    const val API_ITEMS     = "catal_items"
    const val API_MEDIA     = "get_url"
    const val API_EPG_URL   = "get_epg_url"
    const val API_EPG       = "update_epg_load"
    const val API_ORDER     = "update_ch_order"
}
