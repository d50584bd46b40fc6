/*
 * Adapter for a paged RecyclerView list that can show one extra footer row after the items,
 * reflecting the loading state. Callers add data with addNewPage or replace it with setItems, and
 * switch the footer with the set*State methods. In LOADING and ERROR the footer occupies the
 * position just past the last item. LoaderViewHolder draws it as either a progress bar or an error
 * message with a retry button. Subclasses supply view types and holders for data rows, and those
 * holders must implement Bindable to receive their item.
 */
package ru.welsavia.sbervs.ui.common

import android.content.res.Resources
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView

import androidx.constraintlayout.widget.Group
import androidx.recyclerview.widget.RecyclerView

import ru.welsavia.sbervs.R
import ru.welsavia.sbervs.common.extensions.inflate
import ru.welsavia.sbervs.common.extensions.visible
import ru.welsavia.sbervs.network.ApiErrorException
import ru.welsavia.sbervs.network.NetworkErrorException
import ru.welsavia.sbervs.network.ServerErrorException

import retrofit2.HttpException

import timber.log.Timber

@Suppress("UNCHECKED_CAST")
abstract class BasePaginationAdapter<T, VH>(
    private val reloadSelected: () -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() where VH : RecyclerView.ViewHolder,
        VH : BasePaginationAdapter.Bindable<in T> {

    companion object {
        /**
         * View type 0 always builds a LoaderViewHolder in onCreateViewHolder, so
         * getItemViewTypeDefault must not return 0 for data rows.
         */
        private const val TYPE_LOADING_STATE = 0
    }

    private enum class State {
        LOADING_WITHOUT_PROGRESS,
        LOADING,
        DOWNLOADED,
        ERROR
    }

    interface Bindable<T> {
        fun bind(item: T)
    }

    /**
     * The adapter starts with no footer row, so an empty adapter reports zero rows.
     */
    private var loaderState = State.LOADING_WITHOUT_PROGRESS
    /**
     * This is the error the footer displays. Every state setter except setErrorState clears it.
     */
    private var exception: PaginatorException? = null

    private var items: MutableList<T> = mutableListOf()

    fun getItem(position: Int): T {
        return items[position]
    }

    fun getItems(): List<T> {
        return items
    }

    /**
     * Only the appended range is announced. For example, with 20 items and a page of 10, positions
     * 20 to 29 are inserted, and any footer row shifts from 20 to 30.
     */
    fun addNewPage(list: List<T>) {
        val position = items.size
        items.addAll(list)
        notifyItemRangeInserted(position, list.size)
    }

    fun setItems(list: List<T>) {
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    /**
     * This equals items.size. It is 0 for an empty list and 15 for 15 items.
     */
    private fun getStateHolderPosition(): Int {
        return getItems().lastIndex + 1
    }

    override fun getItemViewType(position: Int): Int {
        return when (position == getStateHolderPosition()) {
            true -> TYPE_LOADING_STATE
            else -> getItemViewTypeDefault(position)
        }
    }

    abstract fun getItemViewTypeDefault(position: Int): Int

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            TYPE_LOADING_STATE -> LoaderViewHolder(
                parent.inflate(
                    R.layout.item_page_loader
                )
            )
            else -> onCreateDefaultViewHolder(parent, viewType)
        }
    }

    abstract fun onCreateDefaultViewHolder(parent: ViewGroup, viewType: Int): VH

    /**
     * The footer is counted only in LOADING and ERROR. For example, 15 items in ERROR gives 16
     * rows, and 15 items in DOWNLOADED gives 15.
     */
    override fun getItemCount(): Int {
        return when (loaderState) {
            State.LOADING -> getItems().size + 1
            State.ERROR -> getItems().size + 1
            State.LOADING_WITHOUT_PROGRESS -> getItems().size
            State.DOWNLOADED -> getItems().size
        }
    }

    /**
     * LoaderViewHolder is matched first. A data holder that does not implement Bindable is left
     * unbound.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is BasePaginationAdapter<*, *>.LoaderViewHolder -> holder.bind(loaderState)
            is Bindable<*> -> (holder as Bindable<T>).bind(items[position])
        }
    }

    fun setLoadingWithoutState() {
        exception = null
        setState(State.LOADING_WITHOUT_PROGRESS)
    }

    fun setLoadingState() {
        exception = null
        setState(State.LOADING)
    }

    fun setDownloadedState() {
        exception = null
        setState(State.DOWNLOADED)
    }

    /**
     * The exception is stored before setState, so the footer's rebind after the insert or change
     * notification shows this error's message.
     */
    fun setErrorState(exception: PaginatorException) {
        this.exception = exception
        setState(State.ERROR)
    }

    private fun setState(state: State) {

        // A repeated call with the current state returns without any notification.
        if (loaderState == state) {
            return
        }

        // Notifications run before loaderState changes, so the adapter still reports the old count
        // and position. Only LOADING and ERROR have the loader row, so it is inserted, changed or
        // removed as the old and new states have it.
        val hadLoaderRow = loaderState == State.LOADING || loaderState == State.ERROR
        when (state) {
            State.LOADING_WITHOUT_PROGRESS -> {
                if (hadLoaderRow) {
                    notifyItemRemoved(getStateHolderPosition())
                }
            }
            State.LOADING -> {
                if (hadLoaderRow) {
                    notifyItemChanged(getStateHolderPosition())
                } else {
                    notifyItemInserted(getStateHolderPosition())
                }
            }
            State.DOWNLOADED -> {
                if (hadLoaderRow) {
                    notifyItemRemoved(getStateHolderPosition())
                }
            }
            State.ERROR -> {
                if (hadLoaderRow) {
                    notifyItemChanged(getStateHolderPosition())
                } else {
                    notifyItemInserted(getStateHolderPosition())
                }
            }
        }

        loaderState = state
    }

    /**
     * The message is chosen from the cause. An ApiErrorException with code 401 gives the relogin
     * message, and other codes give service-not-available. HttpException and ServerErrorException
     * also give service-not-available, and NetworkErrorException gives the offline message. Any
     * other cause is logged through Timber and gives the undefined-error text. Subclasses may
     * override this.
     */
    protected open fun getErrorMessage(resources: Resources, exception: PaginatorException): String {
        val id = when (exception.cause) {
            is HttpException, is ServerErrorException -> R.string.error_service_not_available
            is NetworkErrorException -> R.string.error_offline
            is ApiErrorException -> {
                if ((exception.cause as ApiErrorException).code == 401) {
                    R.string.error_force_relogin
                } else {
                    R.string.error_service_not_available
                }
            }
            else -> {
                Timber.e(exception.cause)
                R.string.error_undefined_error
            }
        }

        return resources.getString(id)
    }

    /**
     * Declared inner so that binding can read the adapter's exception and call setLoadingState and
     * getErrorMessage.
     */
    private inner class LoaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        fun bind(state: State) {
            with(itemView) {
                // With no exception, as in LOADING where it was just cleared, the generic
                // undefined-error text is set.
                findViewById<TextView>(R.id.text).text = exception
                    ?.let { getErrorMessage(resources, it) }
                    ?: resources.getString(R.string.error_undefined_error)
                // The listener is set again on each bind. A tap first switches the footer to
                // LOADING, which rebinds it with the progress bar, and then calls reloadSelected.
                findViewById<Button>(R.id.repeatButton).setOnClickListener {
                    setLoadingState()
                    reloadSelected()
                }

                // Only LOADING and ERROR reach this point, since the other states have no footer
                // row.
                when (state) {
                    State.LOADING -> {
                        findViewById<ProgressBar>(R.id.progressBar).visible(true)
                        findViewById<Group>(R.id.errorGroup).visible(false)
                    }
                    State.ERROR -> {
                        findViewById<ProgressBar>(R.id.progressBar).visible(false)
                        findViewById<Group>(R.id.errorGroup).visible(true)
                    }
                    else -> {
                        // do nothing
                    }
                }
            }
        }
    }
}
