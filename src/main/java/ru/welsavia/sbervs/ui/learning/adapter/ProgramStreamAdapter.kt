/*
 * Binds Program rows for a paged list. BasePaginationAdapter receives reloadSelected and keeps
 * view type 0 for itself, and every other row uses one program layout whose holder sets the click
 * handling, title and image on each bind.
 */
package ru.welsavia.sbervs.ui.learning.adapter

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import kotlinx.android.synthetic.main.item_program.view.*
import ru.welsavia.sbervs.R
import ru.welsavia.sbervs.common.extensions.inflate
import ru.welsavia.sbervs.domain.program.Program
import ru.welsavia.sbervs.ui.common.BasePaginationAdapter

/**
 * Paged list of program cards (image and title); a tap hands the program on.
 */
class ProgramStreamAdapter(
    private val onProgramClick: (Program) -> Unit = ProgramStreamAdapterOnProgramClick,
    reloadSelected: () -> Unit = ProgramStreamAdapterOnEmptyAction
) : BasePaginationAdapter<Program, ProgramStreamAdapter.ViewHolder>(reloadSelected) {

    // Any value but 0, which BasePaginationAdapter keeps for its loader row.
    override fun getItemViewTypeDefault(position: Int): Int = TYPE_PROGRAM

    /**
     * viewType is ignored, since getItemViewTypeDefault returns TYPE_PROGRAM for every item.
     */
    override fun onCreateDefaultViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(parent.inflate(R.layout.item_program))

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view), Bindable<Program> {

        override fun bind(item: Program) {
            // Replaced on each bind so a recycled row reports the program it shows now.
            itemView.setOnClickListener { onProgramClick(item) }
            itemView.titleText.text = item.title
            // The image URL is loaded without extra headers. A null image leaves the placeholder,
            // and the rounding is applied after the center crop.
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

    companion object {
        private const val TYPE_PROGRAM = 1
    }
}
