/*
 * Draws a horizontal divider over chosen RecyclerView items, at their top or bottom edge. The
 * drawable is either passed in or read from the theme's list divider, and the paddings inset it
 * from the parent's sides. For each attached child, onDrawOver calls the overridable showDecorator
 * hook with the child's adapter position, and the base hook accepts every item.
 */
package ru.welsavia.sbervs.ui.filtertags.adapter

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import androidx.recyclerview.widget.RecyclerView

open class SelectiveItemDividerDecorator : RecyclerView.ItemDecoration {
    enum class DividerPosition {
        TOP,
        BOTTOM
    }

    private var divider: Drawable
    private var leftPadding: Int = 0
    private var rightPadding: Int = 0
    private var dividerPosition: DividerPosition

    constructor(
        context: Context,
        leftPadding: Int = 0,
        rightPadding: Int = 0,
        dividerPosition: DividerPosition = DEFAULT_DIVIDER_POSITION
    ) {
        this.leftPadding = leftPadding
        this.rightPadding = rightPadding
        this.dividerPosition = dividerPosition
        // Uses the theme's list divider drawable
        val attributes = context.obtainStyledAttributes(intArrayOf(android.R.attr.listDivider))
        // Throws IllegalArgumentException when the theme has no list divider, so divider is never
        // null after construction.
        this.divider = attributes.getDrawable(0) ?: throw IllegalArgumentException()
        attributes.recycle()
    }

    constructor(
        divider: Drawable,
        leftPadding: Int = 0,
        rightPadding: Int = 0,
        dividerPosition: DividerPosition = DEFAULT_DIVIDER_POSITION
    ) {
        this.divider = divider
        this.leftPadding = leftPadding
        this.rightPadding = rightPadding
        this.dividerPosition = dividerPosition
    }

    override fun onDrawOver(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        canvas.save()

        var top: Int
        var bottom: Int

        for (i in 0 until parent.childCount) {
            // The adapter position can be RecyclerView.NO_POSITION for a child that is being
            // removed, and showDecorator receives it unchanged.
            val position = parent.getChildAdapterPosition(parent.getChildAt(i))

            if (showDecorator(parent, position)) {
                val child = parent.getChildAt(i)
                val params = child.layoutParams as RecyclerView.LayoutParams

                if (dividerPosition == DividerPosition.TOP) {
                    top = child.top - params.topMargin
                    bottom = top + divider.intrinsicHeight
                } else {
                    // The divider starts just below the bottom margin: with child.bottom 100,
                    // bottomMargin 8 and intrinsicHeight 2, it runs from 108 to 110.
                    top = child.bottom + params.bottomMargin
                    bottom = top + divider.intrinsicHeight
                }
                // The divider runs from leftPadding to width minus rightPadding; with width 1080
                // and both paddings 16, it spans x from 16 to 1064.
                divider.setBounds(leftPadding, top, parent.width - rightPadding, bottom)
                divider.draw(canvas)
            }
        }
    }

    open fun showDecorator(parent: RecyclerView, position: Int): Boolean {
        return true
    }

    companion object {
        private val DEFAULT_DIVIDER_POSITION = DividerPosition.BOTTOM
    }
}
