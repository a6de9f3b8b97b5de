/*
 * Displays a list of CatalogItem rows in a RecyclerView and reports taps back through the
 * onItemClick callback. onCreateViewHolder inflates one row layout per holder, onBindViewHolder
 * fills it from the list entry at the given position, and the click listener, set once in each
 * holder's init, looks the item up again by its current adapter position. The list is held by
 * reference, so it is the caller's list, as it stands at bind or click time, that gets shown and
 * indexed.
 */
package bg.go.quatedex

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class CatalogItemAdapter(
    private val catalogItemList: ArrayList<CatalogItem>,
    private var onItemClick: (CatalogItem) -> Unit
) : RecyclerView.Adapter<CatalogItemAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val catalogItem =
            LayoutInflater.from(parent.context).inflate(R.layout.info_item_catalog, parent, false)
        return ViewHolder(catalogItem)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val currentItem = catalogItemList[position]
        holder.bind(currentItem)
        // Making each row focusable and clickable lets it be reached by key navigation as well as
        // touch, and it is set on every bind because holders are recycled.
        holder.itemView.isFocusable = true
        holder.itemView.isClickable = true
    }

    override fun getItemCount(): Int {
        return catalogItemList.size
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val catalogItemDescription: TextView = itemView.findViewById(R.id.catalogItemDescription)
        private val catalogItemStartTime: TextView = itemView.findViewById(R.id.catalogItemStartTime)
        private val catalogItemEndTime: TextView = itemView.findViewById(R.id.catalogItemEndTime)
        private val catalogItemDate: TextView = itemView.findViewById(R.id.catalogItemDate)
        private val catalogItemDayOfWeek: TextView = itemView.findViewById(R.id.catalogItemDayOfWeek)

        init {
            itemView.setOnClickListener { // Set the click listener when the ViewHolder is created
                // adapterPosition is NO_POSITION while a row is being removed or before layout
                // settles, and the check skips such taps so the list is never indexed with -1.
                adapterPosition.takeIf { it != RecyclerView.NO_POSITION }?.let { position ->
                    onItemClick(catalogItemList[position])
                }
            }
        }


        /**
         * Copies the five strings straight into their TextViews with no formatting, so they must
         * already be in display form.
         */
        fun bind(catalog: CatalogItem) {
            catalogItemDescription.text = catalog.description
            catalogItemStartTime.text = catalog.start
            catalogItemEndTime.text = catalog.stop
            catalogItemDate.text = catalog.date
            catalogItemDayOfWeek.text = catalog.dayOfWeek
        }
    }
}
