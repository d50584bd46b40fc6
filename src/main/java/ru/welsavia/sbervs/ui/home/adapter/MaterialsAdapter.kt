/*
 * Fills home-screen cards from Material items: onCreateViewHolder inflates one card layout for
 * every position, and the holder's bind rewrites the click listener, title, type label and poster
 * each time it is called, because RecyclerView hands the same holder to other positions as the row
 * scrolls.
 */
package ru.welsavia.sbervs.ui.home.adapter

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import kotlinx.android.synthetic.main.item_material_card.view.*
import ru.welsavia.sbervs.R
import ru.welsavia.sbervs.common.extensions.inflate
import ru.welsavia.sbervs.domain.material.Material
import ru.welsavia.sbervs.domain.material.MaterialArticle
import ru.welsavia.sbervs.domain.material.MaterialSelection
import ru.welsavia.sbervs.domain.material.MaterialSimpleBook
import ru.welsavia.sbervs.domain.material.MaterialVideo
import ru.welsavia.sbervs.ui.common.BaseListAdapter

/**
 * Horizontal row of material cards (poster, type label, title); a tap hands the material on.
 */
class MaterialsAdapter(
    private val onMaterialClick: (Material) -> Unit = IgnoreMaterialClick
) : BaseListAdapter<Material, MaterialsAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(parent.inflate(R.layout.item_material_card))

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view), Bindable<Material> {

        override fun bind(item: Material) {
            // Set anew on every bind so the lambda captures the current item, and a recycled card
            // never reports the item it showed before.
            itemView.setOnClickListener { onMaterialClick(item) }
            itemView.titleText.text = item.title
            // Only the four listed subclasses get their own label; any other Material, whatever
            // its type, falls to label_audio.
            itemView.labelOne.setText(
                when (item) {
                    is MaterialSimpleBook -> R.string.label_book
                    is MaterialArticle -> R.string.label_article
                    is MaterialSelection -> R.string.label_selection
                    is MaterialVideo -> R.string.label_video
                    else -> R.string.label_audio
                }
            )
            // CenterCrop runs before RoundedCorners, so the corners are cut on the cropped bitmap
            // and show at the card's edges; the radius is read from a dimension resource in pixels
            // for the current density.
            Glide.with(itemView)
                .load(item.image)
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
}
