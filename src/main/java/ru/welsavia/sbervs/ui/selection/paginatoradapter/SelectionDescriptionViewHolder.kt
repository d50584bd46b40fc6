/*
 * Binds a MaterialSelection into the header row: its title, an HTML description with clickable
 * links, an optional background colour and a rounded cover loaded through Glide with auth headers.
 * Tapping the description expands it to any number of lines and hides the continue hint, which
 * bind shows only for four or more laid-out lines.
 */
package ru.welsavia.sbervs.ui.selection.paginatoradapter

import android.graphics.Color
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.Headers
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import kotlinx.android.synthetic.main.item_selection.view.*
import ru.welsavia.sbervs.R
import ru.welsavia.sbervs.common.extensions.spannedFromHtmlReplaceHeaders
import ru.welsavia.sbervs.common.extensions.visible
import ru.welsavia.sbervs.domain.material.Material
import ru.welsavia.sbervs.domain.material.MaterialSelection

class SelectionDescriptionViewHolder(
    private val authHeaders: Map<String, String>?,
    view: View
) : AbstractSelectionViewHolder(view) {

    init {
        view.descriptionSelectionText.setOnClickListener {
            it.descriptionSelectionText.maxLines = Int.MAX_VALUE
            view.continueText.visible(false)
        }
    }

    private var item: MaterialSelection? = null

    override fun bind(item: Material) {
        // The cast throws ClassCastException for any other Material; SelectionAdapter sends only
        // MaterialSelection items here, through view type 1.
        this.item = item as MaterialSelection
        itemView.titleSelectionText.text = item.title
        itemView.descriptionSelectionText.movementMethod = LinkMovementMethod.getInstance()
        itemView.descriptionSelectionText.text = item.description?.spannedFromHtmlReplaceHeaders()
        // The line count is known only once the text is laid out, so the hint waits for that.
        itemView.descriptionSelectionText.post {
            // For example, 5 laid-out lines show the hint, while 3 hide it.
            itemView.continueText.visible(itemView.descriptionSelectionText.lineCount >= 4)
        }
        itemView.ratingSelectionBar.visible(false)
        itemView.ratingCountSelectionText.visible(false)
        // Color.parseColor throws IllegalArgumentException on an unparseable string; a null colour
        // leaves the current background as it is.
        item.color?.let { itemView.selectionImage.setBackgroundColor(Color.parseColor(it)) }

        // Current image is kept as the placeholder while the new one loads
        val placeholder = itemView.selectionImage.run {
            scaleType = ImageView.ScaleType.CENTER_CROP

            // On the first bind the view has no drawable yet, so the shared placeholder resource
            // is used instead.
            drawable ?: context.getDrawable(R.drawable.material_placeholder)
        }

        val resources = itemView.resources
        val width = resources.getDimensionPixelSize(R.dimen.selection_image_width)
        val height = resources.getDimensionPixelSize(R.dimen.selection_image_height)

        // The Headers lambda hands Glide the stored auth map as the request headers for this URL.
        val imageUrl = item.image?.let { url ->
            GlideUrl(url, Headers { authHeaders })
        }

        // The override size makes Glide decode the image at the fixed selection dimensions, and
        // then CenterCrop and the rounded corners are applied in that order.
        Glide.with(itemView.context)
            .load(imageUrl)
            .apply(
                RequestOptions()
                    .placeholder(placeholder)
                    .override(width, height)
                    .transforms(
                        CenterCrop(),
                        RoundedCorners(resources.getDimensionPixelSize(R.dimen.poster_corner_radius_small))
                    )
            )
            .into(itemView.selectionImage)
    }
}
