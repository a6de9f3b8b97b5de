/*
 * Shows a tabbed catalog in one RecyclerView: tab 0 lists movies, and tabs 1 to 3 list series,
 * shows and kids entries. Next to the list is a strip of first letters for jumping through it. The
 * selected tab, scroll position and focus flags live in AppGlobals, so they survive when the
 * fragment is rebuilt. On a tab change, MainActivity loads the data; its callback then swaps the
 * adapter, jumps to the saved position and rebuilds the letter strip. Clicking a movie closes the
 * catalog. Clicking another entry hides the catalog and opens CatalogItemFragment over it.
 * reloadAlphabet must run before the D-pad handlers, because they read its lateinit fields.
 */
package bg.go.quatedex

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class CatalogFragment : Fragment() {

    private lateinit var titles: List<String>
    private lateinit var tabLayout: TabLayout
    lateinit var recyclerView: RecyclerView
    lateinit var catalogMoviesAdapter: CatalogMoviesAdapter
    lateinit var catalogAdapter: CatalogAdapter
    private lateinit var alphabetLayout: LinearLayout
    private lateinit var alphabetInflater: LayoutInflater
    /**
     * Built in the same iteration order as the alphabetLayout children, so a letter's index here
     * is also its child index in the strip.
     */
    private lateinit var uniqueFirstLetters: Set<Char>

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_catalog, container, false)

        tabLayout = view.findViewById(R.id.tabLayout)
        recyclerView = view.findViewById(R.id.recyclerViewTitles)

        // Set up the RecyclerView with a LinearLayoutManager
        recyclerView.layoutManager = LinearLayoutManager(context)

        // Both adapters are built up front so the one for the saved tab can be attached at once.
        initCatalogMoviesAdapter()
        initCatalogAdapter()

        if (AppGlobals.lastSelectedCatalogTab == 0) {
            recyclerView.adapter = catalogMoviesAdapter
        } else {
            recyclerView.adapter = catalogAdapter
        }

        val mainActivity = context as? MainActivity

        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {

                // A null tab counts as the movies tab.
                val pos = tab?.position ?: 0
                AppGlobals.lastSelectedCatalogTab = pos
                // A scroll position is kept across a tab switch only while rememberCatalogPosition
                // is set, which happens after a movie is picked; otherwise the new tab starts at
                // the top.
                if (!AppGlobals.rememberCatalogPosition) AppGlobals.lastSelectedCatalogPosition = 0

                when (pos) {
                    0 -> { // Movies
                        mainActivity?.getCatalogMovies {
                            recyclerView.adapter = catalogMoviesAdapter
                            jumpTo(AppGlobals.lastSelectedCatalogPosition)
                            reloadAlphabet(view)
                        }
                    }
                    else -> { // Series/Shows/Kids
                        // For example, position 2 maps to "show", and the callback below then uses
                        // catalogShowsList.
                        val catalogType = when (pos) {
                            1 -> "series"
                            2 -> "show"
                            3 -> "kids"
                            else -> ""
                        }
                        mainActivity?.getCatalog(catalogType) {
                            // reloadAlphabet and both click handlers read catalogActiveList, so
                            // the list, the letters and the clicks all refer to the same data.
                            AppGlobals.catalogActiveList = when (catalogType) {
                                "series" -> AppGlobals.catalogSeriesList
                                "kids" -> AppGlobals.catalogKidsList
                                "show" -> AppGlobals.catalogShowsList
                                else -> emptyList<Catalog>() as ArrayList<Catalog>
                            }
                            // CatalogAdapter receives the list when it is constructed, so it is
                            // rebuilt after catalogActiveList is reassigned.
                            initCatalogAdapter()
                            recyclerView.adapter = catalogAdapter
                            jumpTo(AppGlobals.lastSelectedCatalogPosition)
                            reloadAlphabet(view)
                        }
                    }
                }
            }
            override fun onTabUnselected(tab: TabLayout.Tab?) {}
            override fun onTabReselected(tab: TabLayout.Tab?) {}
        })

        // Selecting the saved tab fires onTabSelected, which loads its data. If that tab is
        // already selected, TabLayout reports a reselect instead, which does nothing here.
        tabLayout.getTabAt(AppGlobals.lastSelectedCatalogTab)?.select()
        // Runs at once on the data already in AppGlobals, before any load started by the tab
        // selection returns.
        jumpTo(AppGlobals.lastSelectedCatalogPosition)
        reloadAlphabet(view)

        return view
    }

    // Alphabet management ------------------------------------------------------

    internal fun reloadAlphabet(view: View) {

        // Setup Alphabet
        alphabetLayout = view.findViewById(R.id.alphabetLayout)
        alphabetInflater = LayoutInflater.from(requireContext())

        // Remove existing alphabet views
        alphabetLayout.removeAllViews()

        // Get all titles
        titles = when (AppGlobals.lastSelectedCatalogTab) {
            // The titles come from the list of the tab that is currently selected.
            0 -> AppGlobals.catalogMoviesList.map { it.title }
            else -> AppGlobals.catalogActiveList.map { it.title }
        }

        // Create an alphabet that only contains letters from the titles
        uniqueFirstLetters = titles.mapNotNull { it.firstOrNull()?.uppercaseChar() }.toSet()

        // Add a TextView to the alphabetLayout for each unique first letter in titles
        for (letter in uniqueFirstLetters) {
            // Create a new TextView for each letter
            val textView = alphabetInflater.inflate(R.layout.item_alphabet_letter, alphabetLayout, false) as TextView
            textView.text = letter.toString()

            // Set a click listener to jump to the first occurrence of the letter in the list
            textView.setOnClickListener {

                // Find the index of the first item starting with this letter
                val index = when (AppGlobals.lastSelectedCatalogTab) {
                    // ignoreCase is needed because the letters were uppercased, so "avatar" still
                    // matches 'A'.
                    0 -> AppGlobals.catalogMoviesList.indexOfFirst { it.title.startsWith(letter, ignoreCase = true) }
                    else -> AppGlobals.catalogActiveList.indexOfFirst { it.title.startsWith(letter, ignoreCase = true) }
                }
                if (index != -1) {
                    jumpTo(index)
                    // Focus has moved to the list, so the flag stops claiming that the alphabet
                    // has focus.
                    AppGlobals.isAlphabetOnFocus = false
                }
            }

            // Add the TextView to the letter layout
            alphabetLayout.addView(textView)
        }
    }

    // Adapters ------------------------------------------------------------------

    private fun initCatalogMoviesAdapter() {
        catalogMoviesAdapter = CatalogMoviesAdapter(AppGlobals.catalogMoviesList) { clickedMovie ->

            // Save item position and catalog position
            val pos = AppGlobals.catalogMoviesList.indexOf(clickedMovie)
            if (pos != -1) {
                // A movie has no inner item position, so the saved inner item position is reset to
                // 0.
                AppGlobals.lastSelectedCatalogItemPosition = 0
                AppGlobals.lastSelectedCatalogPosition = pos
            }

            savePickedMovieInfo(clickedMovie)
            // This also sets rememberCatalogPosition, so the next jumpTo restores this position.
            notifyShowIsPicked(clickedMovie.channel_id, clickedMovie.id.toLong())

            // Picking a movie closes the catalog, and the global flag records that it is closed.
            parentFragmentManager.popBackStack()
            AppGlobals.isCatalogFragmentOpened = false
        }
    }

    internal fun initCatalogAdapter() {
        catalogAdapter = CatalogAdapter(AppGlobals.catalogActiveList) { clickedCatalog ->

            // Save item position and catalog position
            val pos = AppGlobals.catalogActiveList.indexOf(clickedCatalog)
            if (pos != -1) {
                // The saved inner item position is kept only when the same catalog entry is opened
                // again.
                if (AppGlobals.lastSelectedCatalogPosition != pos) AppGlobals.lastSelectedCatalogItemPosition = 0
                AppGlobals.lastSelectedCatalogPosition = pos
            }

            // The catalog is hidden rather than removed, so it stays under the item fragment and
            // can be shown again.
            setCatalogFragmentVisibilityTo(false)

            // Create and launch a coroutine on the Main thread
            lifecycleScope.launch(Dispatchers.Main) {
                // Load the catalog item, then open CatalogItemFragment
                Utils.getCatalogItem(clickedCatalog.catalId, requireActivity(), {
                    // Runs only as the callback passed to Utils.getCatalogItem.
                    AppGlobals.isCatalogItemFragmentOpened = true

                    val catalogItemFragment = CatalogItemFragment()

                    // Pass the title via Bundle
                    val bundle = Bundle()
                    // CatalogItemFragment reads the title back from its arguments under this key.
                    bundle.putString("clickedCatalogTitle", clickedCatalog.title)
                    catalogItemFragment.arguments = bundle

                    // The fragment is added over android.R.id.content and put on the back stack,
                    // so pressing Back removes it.
                    requireActivity().supportFragmentManager
                        .beginTransaction()
                        .add(android.R.id.content, catalogItemFragment, "CatalogItemFragment")
                        .addToBackStack("CatalogItemFragment")
                        .commit()
                })
            }
        }
    }

    private fun savePickedMovieInfo(clickedMovie: CatalogMovies) {
        val movieInfo = CatalogPickedShowData(
            clickedMovie.title,
            clickedMovie.start,
            clickedMovie.stop,
            clickedMovie.date,
            clickedMovie.ymd
        )
        // Holds one element and replaces whatever was picked before.
        AppGlobals.catalogPickedShowData = arrayListOf(movieInfo)
    }

    // Externals -----------------------------------------------------------------

    fun onDpadLeftPressed() {
        // The alphabet strip may have gained focus without a flag update, for example through a
        // touch or a plain D-pad move, so its real focus is checked first.
        if (alphabetLayout.hasFocus()) AppGlobals.isAlphabetOnFocus = true

        if (!AppGlobals.isAlphabetOnFocus) {
            val letterIndex = uniqueFirstLetters.indexOfFirst { it == AppGlobals.lastFocusedTitle.first().uppercaseChar() }
            // If the letter is not found, the index is -1, getChildAt returns null and focus stays
            // put, but the flag is still set below.
            alphabetLayout.getChildAt(letterIndex)?.requestFocus()
            AppGlobals.isAlphabetOnFocus = true
        } else {
            // Navigate to the previous tab if possible
            if (AppGlobals.lastSelectedCatalogTab != 0) {
                // Tab 0 is the left edge, so the tab only moves while it is above 0.
                AppGlobals.lastSelectedCatalogTab--
                tabLayout.getTabAt(AppGlobals.lastSelectedCatalogTab)?.select()
                AppGlobals.lastSelectedCatalogPosition = 0
                jumpTo(AppGlobals.lastSelectedCatalogPosition)
                AppGlobals.isAlphabetOnFocus = false
            }
        }
    }

    fun onDpadRightPressed() {
        if (alphabetLayout.hasFocus()) AppGlobals.isAlphabetOnFocus = true

        if (AppGlobals.isAlphabetOnFocus) {
            // Move focus to the catalog list
            jumpTo(AppGlobals.lastFocusedItem)
            AppGlobals.isAlphabetOnFocus = false
        } else {
            // Navigate to the next tab if possible
            if (AppGlobals.lastSelectedCatalogTab != 3) { // Assuming 4 tabs (0 to 3)
                AppGlobals.lastSelectedCatalogTab++
                tabLayout.getTabAt(AppGlobals.lastSelectedCatalogTab)?.select()
                AppGlobals.lastSelectedCatalogPosition = 0
                jumpTo(AppGlobals.lastSelectedCatalogPosition)
            }
        }
    }

    // Helpers -------------------------------------------------------------------

    fun jumpTo(position: Int) {
        // Scrolling lays out the target row later, so the view holder is looked up in a posted
        // runnable. It can still be null if the row is not laid out, and then nothing is focused
        // or clicked.
        recyclerView.scrollToPosition(position)
        recyclerView.post {
            val viewHolder = recyclerView.findViewHolderForAdapterPosition(position)
            viewHolder?.itemView?.requestFocus()

            if (AppGlobals.lastSelectedCatalogTab != 0) {
                // On the non-movie tabs, a remembered position is restored by clicking the row,
                // which opens that catalog entry again.
                if (AppGlobals.rememberCatalogPosition) viewHolder?.itemView?.performClick()
            }
            // Cleared after every jump, so only the first jump after picking a show restores the
            // position.
            AppGlobals.rememberCatalogPosition = false
        }
    }

    fun setCatalogFragmentVisibilityTo(isVisible: Boolean) {
        // The fragment is found by its tag, so only a catalog fragment added under
        // "CatalogFragment" is hidden or shown.
        val fragment = requireActivity().supportFragmentManager.findFragmentByTag("CatalogFragment")
        fragment?.view?.visibility = if (isVisible) View.VISIBLE else View.GONE
    }

    private fun notifyShowIsPicked(channel_id: Int, prog_id: Long) {
        // Set before telling MainActivity, so the catalog reopens at the saved position.
        AppGlobals.rememberCatalogPosition = true

        val activity = requireActivity()
        if (activity is MainActivity) activity.showPicked(channel_id, prog_id)
    }
}
