/*
 * Paints a backdrop entirely from gradients and strokes, with no bitmap. The layers are a diagonal
 * gradient between the skin's two background colors, a radial accent glow near the top right, an
 * extra white glow on light skins, and then either fine diagonal hatching or three large rings.
 * One Paint is reused for every layer, so each layer sets its shader, style and color before
 * drawing.
 */
package biz.alvavan.universalplayer.design

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.Drawable
import kotlin.math.max

/**
 * Restrained synthetic-light backdrop.  It intentionally uses no image or media asset.
 */
class DesignBackdrop(
    private val skin: SkinPalette,
    private val density: Float
) : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun draw(canvas: Canvas) {
        val width = bounds.width().toFloat()
        val height = bounds.height().toFloat()
        // Before layout the bounds can be empty, and zero-size gradients are meaningless, so
        // nothing is drawn until both sides are positive.
        if (width <= 0f || height <= 0f) return

        paint.style = Paint.Style.FILL
        // The gradient ends 35% of the way along the bottom edge, which tilts the color change
        // slightly off vertical.
        paint.shader = LinearGradient(
            0f,
            0f,
            width * 0.35f,
            height,
            skin.backgroundTop,
            skin.backgroundBottom,
            Shader.TileMode.CLAMP
        )
        canvas.drawRect(bounds, paint)

        // The glow radius is the larger of 92% of the width and 60% of the height. For example,
        // 1000x2000 gives max(920, 1200) = 1200, so tall screens are still covered.
        val atmosphereRadius = max(width * 0.92f, height * 0.6f)
        val accentX = width * 0.92f
        val accentY = height * 0.12f
        paint.shader = RadialGradient(
            accentX,
            accentY,
            atmosphereRadius,
            fade(skin.accent, if (skin.dark) 58 else 42),
            Color.TRANSPARENT,
            Shader.TileMode.CLAMP
        )
        canvas.drawRect(bounds, paint)

        if (!skin.dark) {
            paint.shader = RadialGradient(
                width * 0.05f,
                height * 0.42f,
                atmosphereRadius,
                fade(Color.WHITE, 180),
                Color.TRANSPARENT,
                Shader.TileMode.CLAMP
            )
            canvas.drawRect(bounds, paint)
        }

        // The shader is cleared so the strokes below use the plain paint color instead of the last
        // gradient.
        paint.shader = null
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = density

        if (skin.id == SkinId.DIABLO) {
            paint.color = fade(Color.WHITE, 5)
            // Each line drops height pixels over height pixels, so it runs at 45 degrees. Starting
            // at -height lets lines that begin left of the view still cross its bottom-left area;
            // lines are spaced 22dp apart.
            var offset = -height
            while (offset < width) {
                canvas.drawLine(offset, 0f, offset + height, height, paint)
                offset += 22f * density
            }
        } else {
            paint.color = fade(
                if (skin.id == SkinId.IPGUYS) skin.primary else Color.WHITE,
                44
            )
            val originX = width * 0.88f
            val originY = height * 0.12f
            for (ring in 0 until 3) {
                // The rings are concentric, with radii of 0.9 times the width, plus 22dp, plus
                // 44dp.
                val radius = density * (22f * ring) + width * 0.9f
                canvas.drawOval(
                    RectF(originX - radius, originY - radius, originX + radius, originY + radius),
                    paint
                )
            }
        }
        paint.style = Paint.Style.FILL
    }

    /**
     * Keeps the RGB of color and replaces its alpha byte. Alpha 58 is about 23% opacity, and alpha
     * 180 is about 71%.
     */
    private fun fade(color: Int, alpha: Int): Int = (alpha shl 24) or (color and 0x00FFFFFF)

    /**
     * The alpha and color filter requests are ignored, and getOpacity always reports opaque.
     */
    override fun setAlpha(alpha: Int) = Unit
    override fun setColorFilter(colorFilter: ColorFilter?) = Unit
    @Deprecated("Deprecated in Android")
    override fun getOpacity(): Int = PixelFormat.OPAQUE
}
