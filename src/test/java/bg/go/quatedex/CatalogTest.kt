package bg.go.quatedex

import android.app.Dialog
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.backend.BackendStub
import java.io.File

class CatalogTest : TvTestSupport() {

    @Test
    fun catalogButtonShowsMoviesAPickedMoviePlaysItsArchiveAndBackReturnsToTheCatalog() {
        val main = openMainWithCatalogAt(0)
        main.findViewById<Button>(R.id.catalogButton).performClick()
        val view = waitForTitles(main, "Филм на вечерта", "Късен филм")
        assertEquals(4, view.findViewById<TabLayout>(R.id.tabLayout).tabCount)
        assertEquals(0, view.findViewById<TabLayout>(R.id.tabLayout).selectedTabPosition)
        assertEquals(listOf("Ф", "К"), letters(view))

        val movie = AppGlobals.catalogMoviesList[1]
        row(view, 1).performClick()
        waitUntil(what = "the movie's archive") { playingUri(main)?.contains("/arch/101/${movie.id}/") == true }
        settle()
        assertNull(fragment(main, "CatalogFragment"))

        press(main, KeyEvent.KEYCODE_BACK)
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("Изход?", dialog.findViewById<TextView>(R.id.alertDialogTitle).text.toString())
        dialog.findViewById<Button>(R.id.positiveButton).performClick()
        waitForTitles(main, "Филм на вечерта", "Късен филм")
        waitUntil(what = "live again") { playingUri(main)?.contains("/live/") == true }
    }

    @Test
    fun menuOpensTheCatalogLettersJumpAndLeftRightWalkLettersAndTabs() {
        val main = openMainWithCatalogAt(0)
        press(main, KeyEvent.KEYCODE_BACK)
        val menu = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView
        menu.findViewById<TextView>(R.id.textViewCatalog).performClick()
        var view = waitForTitles(main, "Филм на вечерта", "Късен филм")

        alphabet(view).getChildAt(1).performClick()
        settle()
        assertTrue(row(view, 1).isFocused)

        press(main, KeyEvent.KEYCODE_DPAD_RIGHT)
        view = waitForTitles(main, "Градът")
        assertEquals(1, view.findViewById<TabLayout>(R.id.tabLayout).selectedTabPosition)
        settle()

        press(main, KeyEvent.KEYCODE_DPAD_LEFT)
        assertTrue(alphabet(view).getChildAt(0).isFocused)
        press(main, KeyEvent.KEYCODE_DPAD_LEFT)
        view = waitForTitles(main, "Филм на вечерта", "Късен филм")
        assertEquals(0, view.findViewById<TabLayout>(R.id.tabLayout).selectedTabPosition)
    }

    @Test
    fun aSeriesOpensItsItemsBackReturnsToTheTitlesAndAPickedItemPlays() {
        val main = openMainWithCatalogAt(1)
        main.findViewById<Button>(R.id.catalogButton).performClick()
        var view = waitForTitles(main, "Градът")

        // A card that takes focus while the list waits to lay out a change records nothing.
        alphabet(view).getChildAt(0).requestFocus()
        val card = row(view, 0)
        view.findViewById<RecyclerView>(R.id.recyclerViewTitles).adapter!!.notifyDataSetChanged()
        card.requestFocus()
        settle()

        row(view, 0).performClick()
        var items = waitForItems(main)
        assertEquals("Градът", items.findViewById<TabLayout>(R.id.tabItemLayout).getTabAt(0)!!.text)
        assertEquals(View.GONE, view.visibility)
        assertEquals(listOf(1 to 1, 1 to 2), AppGlobals.catalogItemsList.map { it.season to it.episode })
        val list = items.findViewById<RecyclerView>(R.id.recyclerViewCatalogItems)
        assertEquals(2, list.childCount)
        assertEquals("12:30", list.getChildAt(1).findViewById<TextView>(R.id.catalogItemStartTime).text.toString())
        assertTrue(list.getChildAt(1).findViewById<TextView>(R.id.catalogItemDescription).text.endsWith("епизод 2"))

        press(main, KeyEvent.KEYCODE_BACK)
        waitUntil(what = "titles again") { fragment(main, "CatalogItemFragment") == null && view.visibility == View.VISIBLE }

        row(view, 0).performClick()
        items = waitForItems(main)
        val item = AppGlobals.catalogItemsList[1]
        items.findViewById<RecyclerView>(R.id.recyclerViewCatalogItems).getChildAt(1).performClick()
        waitUntil(what = "the item's archive") { playingUri(main)?.contains("/arch/101/${item.id}/") == true }
        settle()
        assertNull(fragment(main, "CatalogItemFragment"))
        assertNull(fragment(main, "CatalogFragment"))
    }

    @Test
    fun failedFetchesToastAndAnEmptyTabShowsAnEmptyList() {
        val main = openMainWithCatalogAt(0)
        val token = AppGlobals.token
        AppGlobals.token = "expired"
        main.findViewById<Button>(R.id.catalogButton).performClick()
        waitUntil(what = "toast 12") { latestToast()?.contains("№12") == true }
        settle()
        assertNull(fragment(main, "CatalogFragment"))
        AppGlobals.token = token

        BackendStub.stop()
        try {
            main.findViewById<Button>(R.id.catalogButton).performClick()
            waitUntil(what = "toast 11") { latestToast() == "Грешка в услугата (№11)! Каталог 'филми' не е зареден." }
            waitUntil(what = "catalog with old data") { fragment(main, "CatalogFragment")?.view != null }
            press(main, KeyEvent.KEYCODE_BACK)

            val data = JSONObject(File("stubs/backend/data.json").readText())
            data.getJSONObject("catalog").put("kids", JSONArray())
            val file = File.createTempFile("catalog-empty", ".json").apply { writeText(data.toString()); deleteOnExit() }
            System.setProperty("stub.data", file.path)
            BackendStub.start()
            AppGlobals.lastSelectedCatalogTab = 3
            main.findViewById<Button>(R.id.catalogButton).performClick()
            val view = waitForTitles(main)
            assertEquals(3, view.findViewById<TabLayout>(R.id.tabLayout).selectedTabPosition)
            assertEquals(0, view.findViewById<RecyclerView>(R.id.recyclerViewTitles).adapter!!.itemCount)
            assertEquals(emptyList<String>(), letters(view))
        } finally {
            BackendStub.stop()
            System.clearProperty("stub.data")
            BackendStub.start()
        }
    }

    private fun openMainWithCatalogAt(tab: Int): MainActivity {
        AppGlobals.lastSelectedCatalogTab = tab
        AppGlobals.lastSelectedCatalogPosition = 0
        AppGlobals.lastSelectedCatalogItemPosition = 0
        AppGlobals.rememberCatalogPosition = false
        AppGlobals.isCatalogFragmentOpened = false
        AppGlobals.isCatalogItemFragmentOpened = false
        AppGlobals.isAlphabetOnFocus = false
        return openMain()
    }

    private fun fragment(main: MainActivity, tag: String): Fragment? = main.supportFragmentManager.findFragmentByTag(tag)

    /** Waits until the shown catalog lists exactly [titles] and returns its view. */
    private fun waitForTitles(main: MainActivity, vararg titles: String): View {
        var view: View? = null
        waitUntil(what = "catalog titles ${titles.toList()}") {
            view = fragment(main, "CatalogFragment")?.view
            view?.visibility == View.VISIBLE && titles(view!!) == titles.toList()
        }
        return view!!
    }

    private fun waitForItems(main: MainActivity): View {
        var view: View? = null
        waitUntil(what = "catalog items") {
            view = fragment(main, "CatalogItemFragment")?.view
            (view?.findViewById<RecyclerView>(R.id.recyclerViewCatalogItems)?.childCount ?: 0) > 0
        }
        return view!!
    }

    private fun titles(view: View): List<String> = view.findViewById<RecyclerView>(R.id.recyclerViewTitles).let { l ->
        (0 until l.childCount).map { l.getChildAt(it).findViewById<TextView>(R.id.catalogTitle).text.toString() }
    }

    private fun row(view: View, position: Int): View =
        view.findViewById<RecyclerView>(R.id.recyclerViewTitles).findViewHolderForAdapterPosition(position)!!.itemView

    private fun alphabet(view: View): LinearLayout = view.findViewById(R.id.alphabetLayout)

    private fun letters(view: View): List<String> = alphabet(view).let { l ->
        (0 until l.childCount).map { (l.getChildAt(it) as TextView).text.toString() }
    }
}
