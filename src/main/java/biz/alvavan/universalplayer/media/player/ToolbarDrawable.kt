/*
 * Draws the toolbar icons as white vector shapes, laid out on a 24 by 24 grid that is scaled to
 * the drawable's bounds. draw branches on the ToolbarIcon given at construction. One shared Paint
 * carries the alpha and colour filter set through the Drawable callbacks, and draw resets its
 * style to STROKE each time because some branches switch it to FILL.
 */
package biz.alvavan.universalplayer.media.player

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

internal class ToolbarDrawable(private val icon: ToolbarIcon) : Drawable() {
    /**
     * A stroke width of 1.8 is in grid units, so it scales with the canvas along with the shapes.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        strokeWidth = 1.8f
        strokeJoin = Paint.Join.ROUND
    }

    override fun draw(canvas: Canvas) {
        // Saving here and restoring to this count keeps the translate and scale from leaking into
        // the caller's canvas.
        val save = canvas.save()
        canvas.translate(bounds.left.toFloat(), bounds.top.toFloat())
        // For 48 by 48 bounds the scale is 2, so grid point (12, 12) lands 24 px right and 24 px
        // down from the top-left corner.
        canvas.scale(bounds.width() / 24f, bounds.height() / 24f)
        // STAR_FILLED and CAPTIONS leave the paint set to FILL, so without this reset a later draw
        // would fill outlines.
        paint.style = Paint.Style.STROKE
        when (icon) {
            ToolbarIcon.STAR, ToolbarIcon.STAR_FILLED -> {
                val path = Path()
                // The ten vertices alternate between outer radius 10 and inner radius 4.5,
                // stepping PI/5 (36°) from straight up, so vertex 0 is at (12, 2).
                repeat(10) { index ->
                    val radius = if (index % 2 == 0) 10f else 4.5f
                    val angle = -PI / 2 + index * PI / 5
                    val x = 12f + cos(angle).toFloat() * radius
                    val y = 12f + sin(angle).toFloat() * radius
                    if (index == 0) path.moveTo(x, y) else path.lineTo(x, y)
                }
                path.close()
                if (icon == ToolbarIcon.STAR_FILLED) paint.style = Paint.Style.FILL
                canvas.drawPath(path, paint)
            }
            ToolbarIcon.AUDIO -> {
                val path = Path()
                path.moveTo(3f, 9f)
                path.lineTo(7f, 9f)
                path.lineTo(12f, 4f)
                path.lineTo(12f, 20f)
                path.lineTo(7f, 15f)
                path.lineTo(3f, 15f)
                path.close()
                canvas.drawPath(path, paint)
                // Both arcs are centred at (14, 12) and sweep 110° from -55°, forming two sound
                // waves that open to the right; useCenter is false, so no wedge lines are drawn.
                canvas.drawArc(7f, 5f, 21f, 19f, -55f, 110f, false, paint)
                canvas.drawArc(10f, 8f, 18f, 16f, -55f, 110f, false, paint)
            }
            ToolbarIcon.CAPTIONS -> {
                canvas.drawRoundRect(1f, 4f, 23f, 20f, 3f, 3f, paint)
                paint.style = Paint.Style.FILL
                // The text settings stay on the shared paint afterwards; only this branch draws
                // text.
                paint.textSize = 10f
                paint.typeface = Typeface.DEFAULT_BOLD
                paint.textAlign = Paint.Align.CENTER
                canvas.drawText("CC", 12f, 16f, paint)
            }
            ToolbarIcon.LOCKED, ToolbarIcon.UNLOCKED -> {
                canvas.drawRoundRect(4f, 11f, 20f, 22f, 2f, 2f, paint)
                val shackle = Path()
                shackle.moveTo(8f, 11f)
                shackle.lineTo(8f, 7f)
                shackle.cubicTo(8f, 1f, 18f, 1f, 18f, 7f)
                // UNLOCKED leaves out the right leg, so its shackle ends at (18, 7) above the
                // body.
                if (icon == ToolbarIcon.LOCKED) shackle.lineTo(18f, 11f)
                canvas.drawPath(shackle, paint)
                canvas.drawLine(12f, 15f, 12f, 18f, paint)
            }
        }
        canvas.restoreToCount(save)
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
