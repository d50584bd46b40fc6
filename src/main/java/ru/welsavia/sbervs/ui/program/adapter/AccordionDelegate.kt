/*
 * Shows Accordion items as tappable headers and tracks a single open one in openedAccordion. A tap
 * on a header opens it when nothing is open. A tap on the open header closes it. A tap on any
 * other header closes the open one first, then opens the new one. Opening inserts an expansion
 * block right after the header and sets isOpen to true. Closing removes that block and sets isOpen
 * to false. A visible header is restyled with an animation; otherwise notifyItemChanged rebinds
 * it, and bind then reads isOpen.
 */
package ru.welsavia.sbervs.ui.program.adapter

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import kotlinx.android.synthetic.main.item_psc_accordion_header.view.*
import ru.welsavia.sbervs.R
import ru.welsavia.sbervs.common.extensions.color
import ru.welsavia.sbervs.common.extensions.inflate
import ru.welsavia.sbervs.domain.programstreamcontent.Accordion
import ru.welsavia.sbervs.domain.programstreamcontent.ProgramStreamItem

class AccordionDelegate(adapter: ProgramAdapter) : ModifyingDelegate<ProgramStreamItem>(adapter) {

    /**
     * Holds the header whose expansion block is currently in the list, or null when none is.
     */
    private var openedAccordion: Accordion? = null

    override fun isForViewType(items: List<ProgramStreamItem>, position: Int): Boolean = items[position] is Accordion

    override fun onCreateViewHolder(parent: ViewGroup): RecyclerView.ViewHolder = ViewHolder(parent.inflate(R.layout.item_psc_accordion_header))

    override fun onBindViewHolder(
        items: List<ProgramStreamItem>,
        position: Int,
        holder: RecyclerView.ViewHolder,
        payloads: MutableList<Any>,
    ) = (holder as ViewHolder).bind(items[position] as Accordion)

    private fun openAccordion(currentAccordion: Accordion) {
        // The index is looked up fresh on each call, so it already reflects any block removed just
        // before.
        val index = adapter.items.indexOf(currentAccordion)
        addExpansionBlock(index + 1, currentAccordion.description)
        openedAccordion = currentAccordion
        (adapter.items.firstOrNull { it == currentAccordion } as Accordion).isOpen = true
        (getViewHolderByPosition(index) as? ViewHolder)?.setOpenState(true) ?: adapter.notifyItemChanged(index)
    }

    private fun closeAccordion(currentAccordion: Accordion) {
        val index = adapter.items.indexOf(currentAccordion)
        removeExpansionBlock(index + 1)
        openedAccordion = null
        (adapter.items.firstOrNull { it == currentAccordion } as Accordion).isOpen = false
        (getViewHolderByPosition(index) as? ViewHolder)?.setOpenState(false) ?: adapter.notifyItemChanged(index)
    }

    companion object {
        /**
         * Arrow rotations in degrees: 0 when closed, 180 (pointing up) when open.
         */
        private const val ZERO_ANGLE = 0f
        private const val EXTENDED_ANGLE = 180f
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        fun bind(item: Accordion) {
            itemView.apply {
                titleText.text = item.title
                // The listener is set again on every bind, so it always acts on the item currently
                // shown by this holder.
                setOnClickListener {
                    when {
                        openedAccordion == null -> {
                            openAccordion(item)
                        }
                        openedAccordion == item -> {
                            closeAccordion(item)
                        }
                        else -> {
                            // Closing must come first, because closeAccordion sets openedAccordion
                            // to null. Opening first would leave the new header open but
                            // untracked. Example: A is open at 0 with its block at 1 and B at 2.
                            // Closing A removes position 1, B moves to 1, and opening B inserts
                            // its block at 2.
                            closeAccordion(openedAccordion!!)
                            openAccordion(item)
                        }
                    }
                }
            }

            // This restyles without animation, from the stored isOpen, so recycled or rebound
            // holders match the item's state.
            val backgroundRes = if (item.isOpen) R.drawable.psc_bg_selected else R.drawable.psc_bg_unselected
            val textColor = itemView.resources.color(if (item.isOpen) R.color.text_color_white else R.color.text_color_primary)
            val arrowRes = if (item.isOpen) R.drawable.ic_arrow_down_white else R.drawable.ic_arrow_down
            itemView.arrowImage.setImageResource(arrowRes)
            itemView.arrowImage.rotation = if (item.isOpen) EXTENDED_ANGLE else ZERO_ANGLE
            itemView.titleText.setTextColor(textColor)
            itemView.setBackgroundResource(backgroundRes)
        }

        fun setOpenState(isOpen: Boolean) {
            val backgroundRes = if (isOpen) R.drawable.psc_bg_selected else R.drawable.psc_bg_unselected
            val textColor = itemView.resources.color(if (isOpen) R.color.text_color_white else R.color.text_color_primary)
            val arrowRes = if (isOpen) R.drawable.ic_arrow_down_white else R.drawable.ic_arrow_down
            // The arrow animates to 180 degrees when opening and back to 0 when closing. The
            // colour and background change at once.
            val startAngle = if (isOpen) ZERO_ANGLE else EXTENDED_ANGLE
            val endAngle = if (isOpen) EXTENDED_ANGLE else ZERO_ANGLE
            with(itemView) {
                arrowImage.setImageResource(arrowRes)
                titleText.setTextColor(textColor)
                setBackgroundResource(backgroundRes)
                arrowImage.animate().rotationBy(startAngle).rotation(endAngle).start()
            }
        }

    }

}
