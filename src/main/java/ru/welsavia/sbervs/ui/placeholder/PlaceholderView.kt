/*
 * Shows a full-area overlay in one of three modes: hidden, a progress spinner, or a message built
 * from an optional image, text and action button. The public show and hide methods all route
 * through setState, which toggles the container and the progress bar. showMessage then fills in
 * and toggles the image, text and button itself. The view starts hidden, and each mode change only
 * touches the children it owns, so old text or listeners can remain behind a hidden button.
 */
package ru.welsavia.sbervs.ui.placeholder

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.annotation.DrawableRes

import ru.welsavia.sbervs.R
import ru.welsavia.sbervs.common.extensions.color
import ru.welsavia.sbervs.common.extensions.visible

class PlaceholderView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    private val imageView: ImageView
    private val messageView: TextView
    private val repeatButton: Button
    private val progressBar: ProgressBar

    init {
        // Inflating with this as root adds the layout's children directly into this LinearLayout,
        // so contentView is this view and the lookups below find its children.
        val contentView = inflate(context, R.layout.layout_placeholder, this)
        orientation = VERTICAL
        gravity = Gravity.CENTER

        imageView = contentView.findViewById(R.id.image)
        messageView = contentView.findViewById(R.id.message)
        repeatButton = contentView.findViewById(R.id.repeatButton)
        progressBar = contentView.findViewById(R.id.progress)

        setBackgroundColor(resources.color(R.color.white))
        // Being focusable and clickable lets the overlay consume touches instead of passing them
        // to the views underneath it.
        isFocusable = true
        isClickable = true

        setState(DEFAULT_STATE)
    }

    fun hidePlaceholder() {
        setState(State.EMPTY)
    }

    fun showNoInternetConnectionPlaceholder(listener: OnClickListener) {
        val message = context.getString(R.string.placeholder_view_no_internet_connection)
        val buttonText = context.getString(R.string.placeholder_view_repeat)

        showMessage(
            R.drawable.im_internet_connection_error,
            message,
            buttonText,
            listener
        )
    }

    fun showNoDataPlaceholder() {
        val message = context.getString(R.string.placeholder_view_no_data)

        showMessage(
            R.drawable.im_no_data_placeholder,
            message,
            null,
            null
        )
    }

    fun showMessage(
        @DrawableRes imageResId: Int?,
        message: String?,
        buttonText: String?,
        buttonListener: OnClickListener?
    ) {
        setState(State.MESSAGE)

        imageView.visible(imageResId != null)
        if (imageResId != null) {
            imageView.setImageResource(imageResId)
        }

        messageView.visible(message != null)
        if (message != null) {
            messageView.text = message
        }

        // The button's visibility follows the listener, not the text: showNoDataPlaceholder passes
        // both as null, so the button is hidden while its earlier text and click listener stay
        // assigned.
        repeatButton.visible(buttonListener != null)
        if (buttonText != null) {
            repeatButton.text = buttonText
        }
        if (buttonListener != null) {
            repeatButton.setOnClickListener(buttonListener)
        }
    }

    fun showProgress() {
        setState(State.LOADING)
    }

    private fun setState(state: State) {
        when (state) {
            State.LOADING -> setLoadingState()
            State.EMPTY -> setEmptyState()
            State.MESSAGE -> setMessageState()
        }
    }

    private fun setLoadingState() {
        // All message children are hidden so the spinner shows alone; setMessageState does not
        // touch them and relies on showMessage to set each one.
        imageView.visible(false)
        messageView.visible(false)
        repeatButton.visible(false)
        progressBar.visible(true)
        this.visible(true)
    }

    private fun setMessageState() {
        progressBar.visible(false)
        this.visible(true)
    }

    private fun setEmptyState() {
        // Only the container is hidden; the children keep their last visibility, which the next
        // showMessage or showProgress overwrites.
        this.visible(false)
    }

    enum class State { LOADING, MESSAGE, EMPTY }

    companion object {
        private val DEFAULT_STATE = State.EMPTY
    }
}
