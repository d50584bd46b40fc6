/*
 * A ViewPager that never intercepts or handles touch, so the user cannot swipe between pages.
 */
package ru.welsavia.sbervs.ui.common.components

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

class NonSwipeableViewPager : ViewPager {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    /**
     * Returning false here and below means drag gestures never reach the pager's paging logic;
     * child views still receive their touches.
     */
    override fun onInterceptTouchEvent(event: MotionEvent): Boolean = false
    override fun onTouchEvent(event: MotionEvent): Boolean = false
}
