/*
 * Lists CatalogMovies entries with title, description, times, date, weekday and a channel logo,
 * and reports clicks through onItemClick. Besides binding, each row's focus listener writes the
 * focused index and that entry's title to AppGlobals, so other code can learn where focus last
 * was. The logo is loaded with Glide using the context captured in onCreateViewHolder, which
 * RecyclerView always calls before binding that holder. Clicks resolve the item by the holder's
 * current adapter position, not by the position it was bound at.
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

class CatalogMoviesAdapter(
    private val catalogMoviesList: ArrayList<CatalogMovies>,
    private var onItemClick: (CatalogMovies) -> Unit
) : RecyclerView.Adapter<CatalogMoviesAdapter.ViewHolder>() {

    /**
     * Starts at NO_POSITION and changes only when a row gains focus, and it is kept in step with
     * AppGlobals.lastFocusedItem.
     */
    private var focusedPosition = RecyclerView.NO_POSITION // To track the focused position
    /**
     * Assigned from the parent's context in every onCreateViewHolder, and bind reads it for Glide,
     * so it is initialised before any holder is bound.
     */
    private lateinit var adapterContext: Context


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        adapterContext = parent.context
        val catalogItem =
            LayoutInflater.from(parent.context).inflate(R.layout.item_movies_catalog, parent, false)
        return ViewHolder(catalogItem)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val currentItem = catalogMoviesList[position]
        holder.bind(currentItem)
        holder.itemView.isFocusable = true
        holder.itemView.isClickable = true

        // The listener is replaced on each bind and reads holder.adapterPosition when focus
        // arrives, not the bind-time position, so a row shifted by later inserts or removals
        // reports where it now sits. For example, a row bound at 3 that moves to 4 records 4 when
        // focused. While that position is unknown (a change waiting for layout, or a removal),
        // nothing is recorded.
        holder.itemView.setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus && holder.adapterPosition != RecyclerView.NO_POSITION) {
                // Update focused position when a view gains focus
                focusedPosition = holder.adapterPosition

                // Title and index are saved together so both describe the same entry, and losing
                // focus changes neither.
                AppGlobals.lastFocusedTitle =
                    catalogMoviesList.get(focusedPosition).title
                AppGlobals.lastFocusedItem = focusedPosition
            }
        }
    }

    override fun getItemCount(): Int {
        return catalogMoviesList.size
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val catalogTitle: TextView = itemView.findViewById(R.id.catalogTitle)
        private val catalogDescription: TextView = itemView.findViewById(R.id.catalogDescription)
        private val catalogStartTime: TextView = itemView.findViewById(R.id.catalogStartTime)
        private val catalogEndTime: TextView = itemView.findViewById(R.id.catalogEndTime)
        private val catalogDate: TextView = itemView.findViewById(R.id.catalogDate)
        private val catalogDayOfWeek: TextView = itemView.findViewById(R.id.catalogDayOfWeek)
        private val catalogChannelLogo: ImageView = itemView.findViewById(R.id.catalogChannelLogo)

        init {
            itemView.setOnClickListener { // Set the click listener when the ViewHolder is created
                // Ignores taps that land while the holder has no valid position, such as during
                // removal, instead of indexing the list with -1.
                adapterPosition.takeIf { it != RecyclerView.NO_POSITION }?.let { position ->
                    onItemClick(catalogMoviesList[position])
                }
            }
        }

        fun bind(catalogMovies: CatalogMovies) {
            catalogTitle.text = catalogMovies.title
            catalogDescription.text = catalogMovies.description
            catalogStartTime.text = catalogMovies.start
            catalogEndTime.text = catalogMovies.stop
            catalogDate.text = catalogMovies.date
            catalogDayOfWeek.text = catalogMovies.dayOfWeek
            // DiskCacheStrategy.ALL keeps both the source image and the resized result on disk, so
            // logos reloaded for recycled rows while scrolling need no new fetch. Calling into on
            // a reused ImageView replaces any earlier load still pending for it.
            Glide.with(adapterContext)
                .load(catalogMovies.channel_logo)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(catalogChannelLogo)

        }
    }
}
