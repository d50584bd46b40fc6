package ru.welsavia.sbervs.ui.program.adapter

import androidx.recyclerview.widget.RecyclerView
import com.hannesdorfmann.adapterdelegates4.ListDelegationAdapter
import ru.welsavia.sbervs.domain.programstreamcontent.Map
import ru.welsavia.sbervs.domain.programstreamcontent.ProgramStreamItem

/**
 * Program content blocks, one delegate per block type. Contact and address taps go to the given
 * callbacks. Delegates that open and close blocks edit items in place, so it must be a MutableList.
 */
class ProgramAdapter(
    onPhoneClick: (String) -> Unit,
    onEmailClick: (String) -> Unit,
    onMapClick: (Map) -> Unit
) : ListDelegationAdapter<List<ProgramStreamItem>>() {

    var recyclerView: RecyclerView? = null
        private set

    init {
        delegatesManager
            .addDelegate(BigTitleDelegate())
            .addDelegate(NormalTitleDelegate())
            .addDelegate(TextBlockDelegate())
            .addDelegate(ImageDelegate())
            .addDelegate(TargetDelegate())
            .addDelegate(AccordionDelegate(this))
            .addDelegate(PeopleDelegate(onPhoneClick, onEmailClick))
            .addDelegate(QuotationDelegate())
            .addDelegate(QuotationWithImageDelegate())
            .addDelegate(TabsDelegate())
            .addDelegate(MapDelegate(onMapClick))
            .addDelegate(ProgramDescriptionDelegate())
    }

    fun attachRecyclerView(recyclerView: RecyclerView) {
        this.recyclerView = recyclerView
        recyclerView.adapter = this
    }

    override fun setItems(items: List<ProgramStreamItem>?) {
        super.setItems(items)
        notifyDataSetChanged()
    }
}
