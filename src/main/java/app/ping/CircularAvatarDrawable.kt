/*
 * Draws a bitmap clipped to a circle. The paint carries a clamped bitmap shader, and
 * onBoundsChange fits that shader's matrix to the bounds. draw then fills a centered circle with
 * the paint, so bounds must be set before drawing.
 */
package app.ping

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.Shader
import android.graphics.drawable.Drawable

class CircularAvatarDrawable(private val bitmap: Bitmap) : Drawable() {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        shader = BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
    }

    // Scale the bitmap to cover the bounds and center it (center-crop).
    override fun onBoundsChange(b: Rect) {
        // For example, 100x100 bounds and a 200x100 bitmap give scale max(0.5, 1.0) = 1. The x
        // shift is (100-200)/2 = -50, cropping 50 px on each side.
        val scale = maxOf(b.width().toFloat() / bitmap.width, b.height().toFloat() / bitmap.height)
        val m = Matrix()
        m.setScale(scale, scale)
        m.postTranslate(b.left + (b.width() - bitmap.width * scale) / 2f, b.top + (b.height() - bitmap.height * scale) / 2f)
        paint.shader.setLocalMatrix(m)
    }

    override fun draw(c: Canvas) = c.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), minOf(bounds.width(), bounds.height()) / 2f, paint)
    override fun setAlpha(a: Int) { paint.alpha = a; invalidateSelf() }
    override fun setColorFilter(f: ColorFilter?) { paint.colorFilter = f; invalidateSelf() }
    /**
     * Reported as translucent because pixels outside the circle stay transparent.
     */
    @Deprecated("Deprecated in Java") override fun getOpacity() = PixelFormat.TRANSLUCENT
}
