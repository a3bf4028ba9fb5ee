/*
 * Draws a centred background strip, then up to count dots in rows of five, with each row centred
 * horizontally. One Paint is reused: it switches to bgColor for the strip and back to color for
 * the dots, so the strip must be drawn first. MultiDotDrawableState keeps all five arguments so an
 * equal drawable can be rebuilt.
 */
package uk.ac.mitedor.timetables2.drawable

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.drawable.Drawable

/**
 * A MultiDotDrawable draws count coloured circles, up to five per line, over a background strip.
 * It can be used with CalendarDecorators
 */
class MultiDotDrawable(private val size:Float, private val gap:Float, private val color: Int, private val bgColor: Int, private val count: Int): Drawable() {
    private val paint = Paint().apply { setColor(color) }
    private val radiusWithPad = size + gap

    override fun getConstantState(): ConstantState? =  MultiDotDrawableState(size, gap, color, bgColor, count)


    override fun draw(canvas: Canvas) {
        paint.color = bgColor
        // For width 200, splitX is 165, so the strip spans from 35 to 165 and leaves 17.5% of the
        // width uncovered on each side.
        val splitX = (canvas.width * 0.825).toInt()
        canvas.drawRect(
            Rect(canvas.width - splitX, 0, splitX, canvas.height), paint
        )
        paint.color = color
        val x = canvas.width/2.0f
        for (l in 0..(count/5)) { // For each line
            // Earlier rows hold five dots and the last row holds the remainder: count 7 gives rows
            // of 5 and 2, while count 5 gives 5 and then an empty row.
            val c = if (l == count/5) { // If last line
                count % 5
            } else {
                5
            }

            // Shifts left by half the row's width to centre it: three dots with radiusWithPad 5
            // land at x - 10, x and x + 10.
            val startx = (x - (radiusWithPad * 2.0f * ((c - 1) / 2.0))).toInt()
            (0 until c).forEach {
                canvas.drawCircle(startx + radiusWithPad * 2 * it, canvas.height - (size * 2) - radiusWithPad*2 + l*radiusWithPad*2, size, paint)
            }
        }
    }

    override fun getOpacity(): Int = PixelFormat.OPAQUE

    override fun setAlpha(alpha: Int) {}

    override fun setColorFilter(colorFilter: ColorFilter?) {}

    class MultiDotDrawableState(val size: Float, val gap: Float, val color: Int, val bgColor: Int, val count: Int) : ConstantState() {
        override fun newDrawable(): Drawable {
            return MultiDotDrawable(size, gap, color, bgColor, count)
        }

        override fun getChangingConfigurations(): Int {
            return 0
        }

    }

}
