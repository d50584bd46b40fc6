/*
 * Binds Material rows for a paged list whose base class receives reloadSelected and reserves view
 * type 0 for itself. Each holder installs one click listener in init, and that listener reads the
 * item field that bind last stored, so rebinding needs no new listener. The poster request wraps
 * the image URL in a GlideUrl whose headers object is built from the holder and the item.
 * authHeaders is a plain property set from outside; assigning it rebinds nothing, so only rows
 * bound afterwards build new requests.
 */
package ru.welsavia.sbervs.ui.knowledge.adapter

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import kotlinx.android.synthetic.main.item_material.view.*
import ru.welsavia.sbervs.R
import ru.welsavia.sbervs.common.extensions.inflate
import ru.welsavia.sbervs.common.extensions.visible
import ru.welsavia.sbervs.domain.material.Material
import ru.welsavia.sbervs.domain.material.MaterialArticle
import ru.welsavia.sbervs.domain.material.MaterialAudioBook
import ru.welsavia.sbervs.domain.material.MaterialSelection
import ru.welsavia.sbervs.domain.material.MaterialSimpleBook
import ru.welsavia.sbervs.domain.material.MaterialVideo
import ru.welsavia.sbervs.ui.common.BasePaginationAdapter

/**
 * Paged list of material rows. Posters are requested with the current authHeaders.
 */
class MaterialsAdapter(
    private val onMaterialClick: (Material) -> Unit = MaterialsAdapterOnMaterialClick,
    reloadSelected: () -> Unit = MaterialsAdapterOnEmptyAction
) : BasePaginationAdapter<Material, MaterialsAdapter.ViewHolder>(reloadSelected) {

    var authHeaders: Map<String, String> = emptyMap()

    // Any value but 0, which BasePaginationAdapter keeps for its loader row.
    override fun getItemViewTypeDefault(position: Int): Int = TYPE_MATERIAL

    override fun onCreateDefaultViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(parent.inflate(R.layout.item_material))

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view), Bindable<Material> {

        // Exposes the enclosing adapter, and with it authHeaders, to code that holds only this
        // holder.
        val adapter get() = this@MaterialsAdapter

        // Assigned at the start of every bind; the listener from init reads it at tap time.
        private lateinit var item: Material

        init {
            itemView.setOnClickListener {
                // Names the poster for the shared image transition of the material screen.
                itemView.imageView.transitionName =
                    if (item is MaterialVideo) null else itemView.resources.getString(R.string.screen_transition_name_image)
                onMaterialClick(item)
            }
        }

        override fun bind(item: Material) {
            this.item = item
            // Cleared so that a name set by a tap on the row's previous item does not stay on the
            // recycled view.
            itemView.imageView.transitionName = null
            itemView.titleText.text = item.title
            // Each optional line is hidden when its value is null, and its text is set anyway, so
            // a null clears the old text of the recycled view.
            itemView.authorText.visible(item.author != null)
            itemView.authorText.text = item.author
            itemView.projectText.visible(item.project != null)
            itemView.projectText.text = item.project
            // Shown only for audio books that also carry an epub or a pdf. An audio book with just
            // a pdf shows it, one with neither hides it, and every other type hides it.
            itemView.labelTwo.visible(item is MaterialAudioBook && (item.epub != null || item.pdf != null))
            itemView.labelOne.setText(
                when (item) {
                    is MaterialSimpleBook -> R.string.label_book
                    is MaterialArticle -> R.string.label_article
                    is MaterialSelection -> R.string.label_selection
                    is MaterialVideo -> R.string.label_video
                    else -> R.string.label_audio
                }
            )
            // These three are hidden for every row here, whatever the layout shows by default.
            itemView.ratingBar.visible(false)
            itemView.countText.visible(false)
            itemView.countViewsText.visible(false)
            itemView.videoIcon.visible(item is MaterialVideo)
            itemView.videoMask.visible(item is MaterialVideo)

            // A null image gives load a null model, so Glide starts no fetch and shows the
            // placeholder.
            Glide.with(itemView)
                .load(item.image?.let { GlideUrl(it, MaterialsAdapterAuthHeaders(this, item)) })
                .apply(
                    RequestOptions()
                        .placeholder(R.drawable.material_placeholder)
                        .transforms(
                            CenterCrop(),
                            RoundedCorners(itemView.resources.getDimensionPixelSize(R.dimen.poster_corner_radius_small))
                        )
                )
                .into(itemView.imageView)
        }
    }

    companion object {
        private const val TYPE_MATERIAL = 1
    }
}
