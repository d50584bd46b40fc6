/*
 * Renders contact items in ProgramAdapter's list. Positions holding People get this delegate's
 * holder, whose bind fills the texts and the photo and wires the phone and e-mail lines to the two
 * callbacks given at construction.
 */
package ru.welsavia.sbervs.ui.program.adapter

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.hannesdorfmann.adapterdelegates4.AdapterDelegate
import kotlinx.android.synthetic.main.item_psc_people.view.*
import ru.welsavia.sbervs.R
import ru.welsavia.sbervs.common.extensions.inflate
import ru.welsavia.sbervs.common.extensions.visible
import ru.welsavia.sbervs.domain.programstreamcontent.People
import ru.welsavia.sbervs.domain.programstreamcontent.ProgramStreamItem

/**
 * A contact person: photo, name, description and, when given, a phone and an e-mail that can be
 * tapped.
 */
class PeopleDelegate(
    private val onPhoneClick: (String) -> Unit,
    private val onEmailClick: (String) -> Unit
) : AdapterDelegate<List<ProgramStreamItem>>() {

    override fun isForViewType(items: List<ProgramStreamItem>, position: Int): Boolean = items[position] is People

    override fun onCreateViewHolder(parent: ViewGroup): RecyclerView.ViewHolder = ViewHolder(parent.inflate(R.layout.item_psc_people))

    /**
     * The casts rely on isForViewType having matched this position; payloads are ignored.
     */
    override fun onBindViewHolder(
        items: List<ProgramStreamItem>,
        position: Int,
        holder: RecyclerView.ViewHolder,
        payloads: MutableList<Any>
    ) = (holder as ViewHolder).bind(items[position] as People)

    private inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bind(item: People) {
            with(itemView) {
                nameText.text = item.name
                // Each optional line is hidden when null, and setting its text to null also clears
                // what a recycled row showed.
                descriptionText.visible(item.description != null)
                descriptionText.text = item.description
                phoneText.visible(item.phone != null)
                phoneText.text = item.phone
                // The phone is read at tap time and passed on only when it is not null, so the
                // callback never receives null.
                phoneText.setOnClickListener { item.phone?.let(onPhoneClick) }
                emailText.visible(item.email != null)
                emailText.text = item.email
                emailText.setOnClickListener { item.email?.let(onEmailClick) }
                // Here this is itemView, from with. The photo is cropped to a circle, and
                // ic_person shows while it loads or when photo is null.
                Glide.with(this)
                    .load(item.photo)
                    .apply(RequestOptions().placeholder(R.drawable.ic_person).circleCrop())
                    .into(photoImage)
            }
        }
    }
}
