/*
 * Binds any non-selection Material into a clickable card with its title, optional author and
 * project, a type label, a video badge and a Glide-loaded rounded cover. A click on anything
 * except a MaterialVideo gives the image a shared transition name and records it with the item id
 * before onMaterialSelected runs. The next bind of that same id restores the name once.
 */
package ru.welsavia.sbervs.ui.selection.paginatoradapter

import android.view.View
import com.bumptech.glide.Glide
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.Headers
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import kotlinx.android.synthetic.main.item_material.view.*
import ru.welsavia.sbervs.R
import ru.welsavia.sbervs.common.extensions.visible
import ru.welsavia.sbervs.domain.material.Material
import ru.welsavia.sbervs.domain.material.MaterialArticle
import ru.welsavia.sbervs.domain.material.MaterialAudioBook
import ru.welsavia.sbervs.domain.material.MaterialSelection
import ru.welsavia.sbervs.domain.material.MaterialSimpleBook
import ru.welsavia.sbervs.domain.material.MaterialVideo

class SelectionMaterialViewHolder(
    private val onMaterialSelected: (Material) -> Unit = {},
    private val authHeaders: Map<String, String>?,
    view: View
) : AbstractSelectionViewHolder(view) {

    // Assigned in bind; the click listener relies on bind having run first.
    private lateinit var item: Material

    // Holds the material id and its transition name until a bind with that id consumes them.
    private var selectedItemTransition: Pair<Int, String>? = null

    init {
        itemView.setOnClickListener {
            // Videos get no transition name, so their image takes part in no shared element
            // transition.
            if (item !is MaterialVideo) {
                val transitionName = itemView.resources.getString(R.string.screen_transition_name_image)
                itemView.imageView.transitionName = transitionName
                selectedItemTransition = item.id to transitionName
            }

            onMaterialSelected(item)
        }
    }

    override fun bind(item: Material) {
        this.item = item

        // Restore the transition name for the item that was last opened
        if (selectedItemTransition != null && item.id == selectedItemTransition?.first) {
            itemView.imageView.transitionName = selectedItemTransition?.second
            selectedItemTransition = null
        } else {
            itemView.imageView.transitionName = null
        }

        itemView.titleText.text = item.title
        itemView.authorText.visible(item.author != null)
        itemView.authorText.text = item.author
        itemView.projectText.visible(item.project != null)
        itemView.projectText.text = item.project
        // The second label appears only for audio books that also have an epub or a pdf.
        itemView.labelTwo.visible(item is MaterialAudioBook && (item.epub != null || item.pdf != null))
        // This default text is overwritten below whenever the item is one of the listed subtypes.
        itemView.labelOne.text = itemView.context.getString(R.string.label_audio)

        when (item) {
            is MaterialAudioBook -> itemView.labelOne.setText(R.string.label_audio)
            is MaterialSimpleBook -> itemView.labelOne.setText(R.string.label_book)
            is MaterialArticle -> itemView.labelOne.setText(R.string.label_article)
            is MaterialSelection -> itemView.labelOne.setText(R.string.label_selection)
            is MaterialVideo -> itemView.labelOne.setText(R.string.label_video)
        }

        itemView.ratingBar.visible(false)
        itemView.countText.visible(false)
        itemView.countViewsText.visible(false)
        val isVideo = item is MaterialVideo
        itemView.videoIcon.visible(isVideo)
        itemView.videoMask.visible(isVideo)

        // A null image gives Glide a null model, so the placeholder drawable is shown, since no
        // error or fallback drawable is set.
        val imageUrl = item.image?.let { url ->
            GlideUrl(url, Headers { authHeaders })
        }

        Glide
            .with(itemView)
            .load(imageUrl)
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
