package uk.ac.mitedor.timetables2.util

import android.graphics.Canvas
import android.graphics.Paint
import android.text.style.LineBackgroundSpan

/**
 * Displays a dot beneath a piece of text which has this span associated with it
 */
class DotSpan @JvmOverloads constructor(private val radius: Float = DEFAULT_RADIUS, private val color: Int = 0): LineBackgroundSpan {

    constructor(color: Int): this(DEFAULT_RADIUS, color)

    companion object {
        /**
         * A default radius if one is not provided
         */
        const val DEFAULT_RADIUS = 3F
    }

    /**
     * Draw a dot on the canvas
     */
    override fun drawBackground(
        canvas: Canvas,
        paint: Paint,
        left: Int,
        right: Int,
        top: Int,
        baseline: Int,
        bottom: Int,
        charSequence: CharSequence,
        start: Int,
        end: Int,
        lineNum: Int
    ) {
        val oldColor = paint.color
        // A color of 0 means the paint's current color is used for the dot.
        if (color != 0) {
            paint.color = color
        }
        // The dot is centred horizontally and sits one radius below the line bottom, so its top
        // touches the bottom edge.
        canvas.drawCircle(
            (left + right) / 2f,
            bottom.toFloat() + radius,
            radius,
            paint
        )
        // The paint is shared with text drawing, so its color is restored after the dot is drawn.
        paint.color = oldColor
    }
}
