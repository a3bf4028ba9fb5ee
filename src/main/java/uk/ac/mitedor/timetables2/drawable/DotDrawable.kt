/*
 * Draws one filled circle of radius size in a fixed colour, centred across the canvas width and
 * resting on the bottom edge of its bounds, for use as a calendar day background. DotDrawableState
 * keeps size and color so that the framework can rebuild an identical copy.
 */
package uk.ac.mitedor.timetables2.drawable

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import android.util.Log

/**
 * A DotDrawable is a simple coloured circle that can be used with CalendarDecorators
 */
class DotDrawable(val size:Float, val color: Int): Drawable() {
    private val paint = Paint().apply { setColor(color) }

    override fun getConstantState(): ConstantState? {
        return DotDrawableState(size, color)
    }

    override fun draw(canvas: Canvas) {
        Log.d("DOTS DRAW", "Bounds: " + bounds.height() + " Bottom " + bounds.bottom + ", Canvas " + canvas.height)
        // The centre sits on bounds.bottom, so half of the circle extends below the bounds.
        canvas.drawCircle(canvas.width/2.0f, bounds.bottom.toFloat(), size, paint)
    }

    override fun getOpacity(): Int = PixelFormat.OPAQUE

    override fun setAlpha(alpha: Int) {}

    override fun setColorFilter(colorFilter: ColorFilter?) {}

    class DotDrawableState(val size: Float, val color: Int) : ConstantState() {
        override fun newDrawable(): Drawable {
            return DotDrawable(size, color)
        }

        override fun getChangingConfigurations(): Int {
            return 0
        }

    }

}
