/*
 * Runs scrollAction while a RecyclerView is scrolled close to the end of its items, as a trigger
 * for loading more. attach moves the single listener to a new RecyclerView, which must use a
 * LinearLayoutManager. detach removes the listener.
 */
package ru.welsavia.sbervs.ui.common

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class PageScrollHelper(private val difference: Int = DEFAULT_DIFFERENCE, private val scrollAction: () -> Unit) {

    companion object {
        private const val DEFAULT_DIFFERENCE = 10
    }

    private var recyclerView: RecyclerView? = null
    private val scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
            val layoutManager = rv.layoutManager as LinearLayoutManager
            val totalItemCount = layoutManager.itemCount
            val lastVisibleItem = layoutManager.findLastVisibleItemPosition()

            // This check runs on every scroll event within range, so the action can fire many
            // times. For example, with 50 items and the last visible at position 41, 50 - 41 = 9 <
            // 10, so it fires.
            if (totalItemCount - lastVisibleItem < difference) {
                scrollAction.invoke()
            }
        }
    }

    fun attach(newRV: RecyclerView) {
        if (recyclerView != null) {
            detach()
        }

        if (newRV.layoutManager !is LinearLayoutManager) {
            throw ClassCastException("LayoutManager should be LinearLayoutManager")
        }

        recyclerView = newRV

        newRV.addOnScrollListener(scrollListener)
    }

    fun detach() {
        recyclerView?.removeOnScrollListener(scrollListener)
        recyclerView = null
    }
}
