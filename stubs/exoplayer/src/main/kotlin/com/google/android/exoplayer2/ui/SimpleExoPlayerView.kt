// Stand-in for ExoPlayer 2.9 (com.google.android.exoplayer2): only the members this app calls.
package com.google.android.exoplayer2.ui

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import com.google.android.exoplayer2.SimpleExoPlayer

/**
 * A plain FrameLayout holding the player (no video surface in this stand-in). Its children (the
 * controller the layout puts inside it) are shown only while [useController] is true.
 */
class SimpleExoPlayerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    var player: SimpleExoPlayer? = null

    var useController: Boolean = true
        set(value) {
            field = value
            for (i in 0 until childCount) showController(getChildAt(i))
        }

    init {
        setBackgroundColor(Color.BLACK)
    }

    override fun onViewAdded(child: View) {
        super.onViewAdded(child)
        showController(child)
    }

    private fun showController(child: View) {
        child.visibility = if (useController) View.VISIBLE else View.GONE
    }
}
