/*
 * Shows the slots of one catalog entry in a list, with the first tab titled from the
 * "clickedCatalogTitle" argument, and turns a tap on a slot into a pick. The item list and the
 * last selected position live in AppGlobals. This fragment reads them on creation to restore
 * scroll and focus, and writes them when a slot is clicked. On a click it stores a single
 * CatalogPickedShowData, asks MainActivity to show the picked programme, pops two back-stack
 * entries and clears both opened flags. When its view is destroyed, it asks MainActivity to
 * restore focus.
 */
package bg.go.quatedex

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout

class CatalogItemFragment : Fragment() {

    private lateinit var catalogItemAdapter: CatalogItemAdapter
    private lateinit var recyclerView: RecyclerView

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_item_catalog, container, false)

        // requireArguments throws if the fragment was created without a bundle, so the caller must
        // always supply one carrying the title.
        val bundle = requireArguments()
        val title = bundle.getString("clickedCatalogTitle")

        val tabLayout = view.findViewById<TabLayout>(R.id.tabItemLayout)
        val firstTab = tabLayout.getTabAt(0)
        firstTab?.text = title

        recyclerView = view.findViewById(R.id.recyclerViewCatalogItems)
        recyclerView.layoutManager = LinearLayoutManager(context)

        // AppGlobals.catalogItemsList must be set before this view is created, and the adapter
        // shares the same list reference that indexOf searches below.
        catalogItemAdapter = CatalogItemAdapter(AppGlobals.catalogItemsList) { clickedItemCatalog ->
            // restore it per catalog fragment
            val clickedPosition = AppGlobals.catalogItemsList.indexOf(clickedItemCatalog)

            // indexOf compares with equals, so with duplicate items the first match wins, and -1
            // (not found) leaves the previously saved position unchanged.
            if(clickedPosition != -1){
                AppGlobals.lastSelectedCatalogItemPosition = clickedPosition
            }


            val catalogPickedShowData =
                CatalogPickedShowData(
                    title!!,
                    clickedItemCatalog.start,
                    clickedItemCatalog.stop,
                    clickedItemCatalog.date,
                    clickedItemCatalog.ymd
                )
            // A fresh one-element list replaces whatever was stored, so only the latest pick is
            // kept.
            val catalogsPicked = ArrayList<CatalogPickedShowData>()
            catalogsPicked.add(catalogPickedShowData)
            AppGlobals.catalogPickedShowData = catalogsPicked

            // The activity is told about the pick while this fragment is still attached, which
            // requireActivity inside notifyShowIsPicked needs.
            notifyShowIsPicked(clickedItemCatalog.channel_id, clickedItemCatalog.id.toLong())
            // Two pops close this fragment and the back-stack entry beneath it, and because
            // popBackStack is asynchronous both take effect after this click handler returns.
            parentFragmentManager.popBackStack()
            parentFragmentManager.popBackStack()
            AppGlobals.isCatalogItemFragmentOpened = false
            AppGlobals.isCatalogFragmentOpened = false
        }

        recyclerView.adapter = catalogItemAdapter

        // Scroll and focus the restored item
        jumpTo(AppGlobals.lastSelectedCatalogItemPosition)

        return view
    }

    /**
     * scrollToPosition only brings the row into view, and its holder exists only after the next
     * layout pass, so focus is requested in a posted runnable. If the row is still unbound, the
     * null check skips focusing. For example, with position 12 in a long list, the list scrolls
     * and lays out, and then row 12 takes focus.
     */
    private fun jumpTo(position: Int) {
        recyclerView.scrollToPosition(position)
        recyclerView.post {
            val viewHolder = recyclerView.findViewHolderForAdapterPosition(position)
            viewHolder?.itemView?.requestFocus()
        }
    }


    override fun onDestroyView() {
        super.onDestroyView()
        // Notify the Activity that the fragment is closing
        notifyCatalogFragmentToRefocus()
    }

    // Function to restore focus (if needed)
    private fun notifyCatalogFragmentToRefocus() {
        val activity = requireActivity()
        if (activity is MainActivity) {
            activity.restoreFocus()
        }
    }

    /**
     * Sets rememberCatalogPosition first, then passes the channel id and programme id to
     * MainActivity.showPicked. With any other host activity, only the flag changes.
     */
    private fun notifyShowIsPicked(channelIdArg: Int, programmeIdArg: Long) {
        AppGlobals.rememberCatalogPosition = true

        val activity = requireActivity()
        if (activity is MainActivity) {
            activity.showPicked(channelIdArg, programmeIdArg)
        }
    }
}
