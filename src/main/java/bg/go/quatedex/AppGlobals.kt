/*
 * Keeps process-wide mutable state that screens share without passing it around: catalog screen
 * flags and remembered positions, catalog lists, EPG data, channel lists, playback flags and
 * session values. As a Kotlin object it has one instance per process, so a write made anywhere is
 * seen by every later reader.
 */
package bg.go.quatedex

import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

object AppGlobals {
    // Global variable accessible anywhere in the app
    var isCatalogFragmentOpened: Boolean = false
    var isCatalogItemFragmentOpened: Boolean = false
    var isAlphabetOnFocus: Boolean = false
    var isOrderFragmentOpened: Boolean = false
    var rememberCatalogPosition: Boolean = false
    var lastSelectedCatalogPosition: Int = 0
    var lastSelectedCatalogTab: Int = 0
    var lastSelectedCatalogItemPosition: Int = 0
    var catalogMoviesList: ArrayList<CatalogMovies> = arrayListOf()
    var catalogSeriesList: ArrayList<Catalog> = arrayListOf()
    var catalogShowsList: ArrayList<Catalog> = arrayListOf()
    var catalogKidsList: ArrayList<Catalog> = arrayListOf()
    var catalogActiveList: ArrayList<Catalog> = arrayListOf()
    var catalogItemsList: ArrayList<CatalogItem> = arrayListOf()
    var catalogPickedShowData: ArrayList<CatalogPickedShowData>? = null
    var selectedChannelRec: Int = 0
    /**
     * The outer map is concurrent; the inner maps it holds are whatever MutableMap instances
     * callers put in.
     */
    val epgData: MutableMap<String, MutableMap<Int, ArrayList<EPG>>> = ConcurrentHashMap()
    var lastFocusedItem = 0
    var isPinNeeded = 0
    var epgLoadTime: Int = 0
    var epgLoadStartTime: Long = 0
    var epgLoadEndTime: Long = 0
    var channelList: ArrayList<Channel>? = null
    /**
     * Reading this before its first assignment throws UninitializedPropertyAccessException.
     */
    lateinit var fullChannelList: ArrayList<Channel>
    @Volatile var progData: ArrayList<ProgramData>? = null
    @Volatile var showIsNotEnded = false
    @Volatile var isLiveShow = false
    @Volatile var slink: String = ""
    @Volatile var token: String = ""
    var userID: String = ""
    var devID: String = ""
    var doesAutoLogin = true
    @Volatile var epgUrls: JSONObject = JSONObject()
    /**
     * 5 * 2268 evaluates to 11340.
     */
    @Volatile var ttl: Int = 5 * 2268
    /**
     * Overwritten with the title of whichever catalog card gains focus in CatalogAdapter.
     */
    var lastFocusedTitle: String = "∀"
}
