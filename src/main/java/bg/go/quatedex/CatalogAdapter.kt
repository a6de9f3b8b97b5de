/*
 * Shows a list of Catalog entries as cards, each with a title and a logo loaded by Glide, and
 * reports clicks through the onItemClick callback. When a card gains focus, its position and title
 * are recorded in AppGlobals so that other code can restore the selection. The Context used for
 * image loading is taken from the parent in onCreateViewHolder, which always runs before any bind.
 */
package bg.go.quatedex

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy

class CatalogAdapter(
    private val catalogList: ArrayList<Catalog>,
    private var onItemClick: (catalog: Catalog) -> Unit,
) : RecyclerView.Adapter<CatalogAdapter.ViewHolder>() {

    private var focusedPosition = RecyclerView.NO_POSITION
    private lateinit var adapterContext: Context
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val catalogTitle: TextView = itemView.findViewById(R.id.catalogTitle)
        private val catalogChannelLogo: ImageView = itemView.findViewById(R.id.catalogChannelLogo)

        init {
            itemView.setOnClickListener {
                // adapterPosition is NO_POSITION when the item has been removed or its layout is
                // pending, so the click is ignored in that case.
                val position: Int = adapterPosition
                if (position != RecyclerView.NO_POSITION) {
                    onItemClick(catalogList[position])
                }
            }
        }
        fun bind(catalog: Catalog) {
            catalogTitle.text = catalog.title
            // Load catalog item image
            Glide.with(adapterContext)
                .load(catalog.catalogChannelLogo)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(catalogChannelLogo)
        }
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        adapterContext = parent.context
        val catalogItem = LayoutInflater
            .from(parent.context)
            .inflate(R.layout.item_catalog, parent, false)
        return ViewHolder(catalogItem)
    }

    override fun getItemCount(): Int {
        return catalogList.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val currentItem: Catalog = catalogList[position]
        // Bind title and image to the holder
        holder.bind(currentItem)

        holder.itemView.isFocusable = true
        holder.itemView.isClickable = true
        // The listener reads holder.adapterPosition when focus arrives, not the position passed to
        // this bind, so it follows the item if it moves after binding. While that position is
        // unknown (a change waiting for layout, or a removal), nothing is recorded.
        holder.itemView.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus && holder.adapterPosition != RecyclerView.NO_POSITION) {
                focusedPosition = holder.adapterPosition
                AppGlobals.lastFocusedTitle = catalogList[focusedPosition].title
                AppGlobals.lastFocusedItem = focusedPosition
            }
        }
    }
}
