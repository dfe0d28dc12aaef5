/*
 * Draws a small clock made of round-capped strokes, followed by the day count as text when days is
 * non-null, for use as a compound drawable on a label. Its intrinsic size is fixed at construction
 * from density, text size and the number, and drawing starts at the left edge of its bounds. The
 * ColorStateList drives both paints through onStateChange, and alpha and color filter are applied
 * to both paints together.
 */
package biz.alvavan.universalplayer.media.design

import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import kotlin.math.ceil
import kotlin.math.max

/** Draws a thin-line clock dial with an inline catch-up day count. */
internal class CatchupDaysDrawable(
    val days: Int?,
    private val density: Float,
    numberTextSize: Float,
    val colors: ColorStateList,
) : Drawable() {
    /**
     * Null when days is null; in that case no gap or text is reserved in the width, height or
     * drawing.
     */
    private val number = days?.toString()
    private val clockPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = colors.defaultColor
        style = Paint.Style.STROKE
        strokeWidth = density * 1.3f
        strokeCap = Paint.Cap.ROUND
    }
    private val numberPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = colors.defaultColor
        textSize = numberTextSize
        typeface = Typeface.create("sans-serif", Typeface.NORMAL)
    }
    private val iconSize = 14f * density
    private val gap = 3f * density
    private val font = numberPaint.fontMetrics
    /**
     * Example: density 2 gives a 28px icon and 6px gap, so with text measuring 20px the width is
     * ceil(54) = 54; with no number it is 28.
     */
    private val indicatorWidth = ceil(
        iconSize + if (number != null) gap + numberPaint.measureText(number) else 0f,
    ).toInt()
    private val indicatorHeight = ceil(
        if (number != null) {
            // Takes the larger of the icon and the full font extent so that tall glyphs are not
            // clipped vertically.
            max(iconSize, font.bottom - font.top)
        } else {
            iconSize
        },
    ).toInt()

    override fun getIntrinsicWidth(): Int = indicatorWidth
    override fun getIntrinsicHeight(): Int = indicatorHeight

    override fun draw(canvas: Canvas) {
        // The clock centre sits in the middle of the icon slot; a 5.4*density radius fits inside
        // the 14*density icon (diameter 10.8*density).
        val centerX = bounds.left + iconSize / 2f
        val centerY = bounds.exactCenterY()
        val radius = 5.4f * density

        // Android measures angles clockwise from three o'clock, so the arc runs from 225 to 525
        // (165) degrees, leaving a 60-degree gap on the left.
        canvas.drawArc(
            centerX - radius, centerY - radius, centerX + radius, centerY + radius,
            225f, 300f, false, clockPaint,
        )
        // 0.7071 is about cos 45°, so (x1, y1) is the arc's start point at 225 degrees; the two
        // short lines from it form an arrowhead.
        val diagonal = radius * 0.7071f
        val x1 = centerX - diagonal
        val y1 = centerY - diagonal
        canvas.drawLine(x1, y1, x1 + 2.5f * density, y1, clockPaint)
        canvas.drawLine(x1, y1, x1, y1 - 2.5f * density, clockPaint)
        // The two hands: a vertical one and a shorter one pointing down to the right.
        canvas.drawLine(centerX, centerY, centerX, centerY - 3.2f * density, clockPaint)
        canvas.drawLine(centerX, centerY, centerX + 2.7f * density, centerY + 1.5f * density, clockPaint)

        number?.let {
            // Ascent is negative and descent positive, so subtracting half their sum centres the
            // glyph box on centerY.
            canvas.drawText(
                it,
                bounds.left + iconSize + gap,
                centerY - (font.ascent + font.descent) / 2f,
                numberPaint,
            )
        }
    }

    override fun isStateful(): Boolean = colors.isStateful

    override fun onStateChange(state: IntArray): Boolean {
        // Falls back to the default color for unmatched states; returning false when unchanged
        // skips a redraw.
        val color = colors.getColorForState(state, colors.defaultColor)
        if (clockPaint.color == color) return false
        val alpha = clockPaint.alpha
        clockPaint.color = color
        numberPaint.color = color
        clockPaint.alpha = alpha
        numberPaint.alpha = alpha
        invalidateSelf()
        return true
    }

    override fun setAlpha(alpha: Int) {
        clockPaint.alpha = alpha
        numberPaint.alpha = alpha
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        clockPaint.colorFilter = colorFilter
        numberPaint.colorFilter = colorFilter
        invalidateSelf()
    }

    @Suppress("OVERRIDE_DEPRECATION")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
