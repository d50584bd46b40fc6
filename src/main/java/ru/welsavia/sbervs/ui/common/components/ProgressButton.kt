/*
 * Draws a circular progress ring with a small square in the middle, first onto an offscreen bitmap
 * and then onto the view. The styled attributes are read once at construction, and setting
 * progress schedules a redraw. On each draw, the bitmap is cleared, a full background pie and a
 * progress-coloured pie slice are painted, the centre is punched out to leave a ring borderWidth
 * thick, and the square is added. The bitmap and geometry are sized from the smaller side of the
 * view on the first draw and then reused.
 */
package ru.welsavia.sbervs.ui.common.components

import android.content.Context
import android.content.res.TypedArray
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import kotlin.math.min
import ru.welsavia.sbervs.R

class ProgressButton : View  {

    companion object {
        private const val DEFAULT_COLOR = Color.BLACK

        private const val DEFAULT_MIN_PROGRESS = 0
        private const val DEFAULT_MAX_PROGRESS = 100

        private const val DEFAULT_PROGRESS_BACKGROUND_COLOR =
            Color.TRANSPARENT

        private const val DEFAULT_BORDER_WIDTH = 0
    }

    var minProgress = DEFAULT_MIN_PROGRESS
    var maxProgress = DEFAULT_MAX_PROGRESS
    var progress = minProgress
        set(value) {
            // Values below minProgress are raised to it; values are not capped at maxProgress.
            field = if (value < minProgress) {
                minProgress
            } else {
                value
            }

            // Schedules a redraw so the new sweep shows.
            invalidate()
        }

    private var color = DEFAULT_COLOR
    private var progressBackgroundColor = DEFAULT_PROGRESS_BACKGROUND_COLOR
    private var borderWidth = DEFAULT_BORDER_WIDTH

    private val paint = Paint()
        .apply {
            isAntiAlias = true
        }

    private var bitmap: Bitmap? = null

    private var rect: Rect? = null

    private var ringRect: RectF? = null

    private var circleRadius = 0

    private val xfermodeSrc =
        PorterDuffXfermode(PorterDuff.Mode.SRC)
    private val xfermodeClear =
        PorterDuffXfermode(PorterDuff.Mode.CLEAR)

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet) : super(
        context,
        attrs
    ) {
        val a = context.theme
            .obtainStyledAttributes(
                attrs,
                R.styleable.ProgressButton,
                0,
                0
            )

        init(a)
    }

    fun init(attrs: TypedArray? = null) {
        attrs?.let {
            try {
                color = it.getColor(
                    R.styleable.ProgressButton_pbProgressColor,
                    DEFAULT_COLOR
                )

                maxProgress = it.getInteger(
                    R.styleable.ProgressButton_pbMaxProgress,
                    DEFAULT_MAX_PROGRESS
                )

                minProgress = it.getInteger(
                    R.styleable.ProgressButton_pbMinProgress,
                    DEFAULT_MIN_PROGRESS
                )

                progress = it.getInteger(
                    R.styleable.ProgressButton_pbProgress,
                    minProgress
                )

                borderWidth = it.getDimensionPixelSize(
                    R.styleable.ProgressButton_pbBorderWidth,
                    DEFAULT_BORDER_WIDTH
                )

                progressBackgroundColor = it.getColor(
                    R.styleable.ProgressButton_pbProgressBackgroundColor,
                    DEFAULT_PROGRESS_BACKGROUND_COLOR
                )
            } finally {
                // Recycled in finally so the TypedArray is released even if reading an attribute
                // throws.
                it.recycle()
            }
        }

        // Rejects a non-positive maxProgress, which draw later divides by.
        if (maxProgress <= 0) {
            throw IllegalArgumentException("Min progress cannot be less than one!")
        }
    }

    // invalidate internally calls draw method so we need to override it here.
    override fun draw(srcCanvas: Canvas) {
        super.draw(srcCanvas)
        initDrawParams()
        val resultBitmap = bitmap!!
        val canvas = Canvas(resultBitmap)
        // Fraction of a full turn: progress 25 with maxProgress 100 gives 0.25 * 360 = 90 degrees.
        val sweep = progress.toFloat() / maxProgress * 360f

        // Wipes the previous frame, because the cached bitmap is reused on every draw.
        canvas.drawColor(Color.BLACK, PorterDuff.Mode.CLEAR)

        // draw background ring
        paint.xfermode = xfermodeSrc
        paint.color = progressBackgroundColor
        // SRC replaces the pixels outright, giving a full disc in the background colour.
        canvas.drawArc(ringRect!!, 0f, 360f, true, paint)

        // draw colored ring
        paint.color = color
        // Starts at -90 degrees, which is twelve o'clock, and sweeps clockwise over the background
        // disc.
        canvas.drawArc(ringRect!!, -90f, sweep, true, paint)
        paint.xfermode = xfermodeClear

        // cut out circle
        canvas.drawCircle(
            circleRadius.toFloat(),
            circleRadius.toFloat(),
            (circleRadius - borderWidth).toFloat(),
            paint
        )

        // draw opaque rectangle in the center
        paint.xfermode = xfermodeSrc
        // Paint still has the progress colour and SRC mode, so the square is drawn in that colour
        // over the cleared centre.
        canvas.drawRect(rect!!, paint)

        // Drawn at the top-left corner, so in a non-square view the ring sits against the left or
        // top edge.
        srcCanvas.drawBitmap(resultBitmap, 0f, 0f, null)
    }

    private fun initDrawParams() {
        // Get the smallest dimension
        val minSide = min(width, height)

        // Each object is created only when missing, so the size from the first draw is kept.
        if (bitmap == null) {
            initBitmap(minSide)
        }

        if (rect == null) {
            initRect(minSide)
        }

        if (ringRect == null) {
            initRingRect(minSide)
        }
    }

    private fun initBitmap(minSide: Int) {
        bitmap = Bitmap.createBitmap(
            minSide, minSide, Bitmap.Config.ARGB_8888
        )
    }

    private fun initRect(minSide: Int) {
        val halfSide = minSide / 2
        val quarterSide = minSide / 4

        // A square half a quarter-side wide around the centre, for example minSide 100 gives half
        // 50 and quarter 25, so the rect runs from 38 to 62.
        rect = Rect(
            halfSide - (quarterSide / 2),
            halfSide - (quarterSide / 2),
            halfSide + (quarterSide / 2),
            halfSide + (quarterSide / 2)
        )
    }

    private fun initRingRect(minSide: Int) {
        // The radius is also used as the centre coordinate, which places the ring inside the
        // top-left minSide square.
        circleRadius = minSide / 2

        ringRect = RectF(
            0f, 0f, minSide.toFloat(), minSide.toFloat()
        )
    }
}
