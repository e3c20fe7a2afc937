package app.ping

import android.content.Context
import android.graphics.Bitmap
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageView

class ConversationPhoto(ctx: Context) : AppCompatImageView(ctx) {
    /**
     * A 4:3 ratio is used until a bitmap is bound.
     */
    private var ratio = 4f / 3f
    init {
        scaleType = ImageView.ScaleType.FIT_CENTER
        adjustViewBounds = true
        // A chat photo must not own a backdrop, fixed aspect or fixed height.
        background = null
        clipToOutline = false
    }
    fun bind(bitmap: Bitmap) {
        // A height of zero is treated as 1 to avoid division by zero. For example, 1200×900 gives
        // a ratio of 1.33.
        ratio = bitmap.width / bitmap.height.coerceAtLeast(1).toFloat()
        setImageBitmap(bitmap)
        requestLayout()
    }
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val density = resources.displayMetrics.density
        // An unspecified width of 0 falls back to the screen width.
        val incoming = MeasureSpec.getSize(widthMeasureSpec).takeIf { it > 0 } ?: resources.displayMetrics.widthPixels
        // A conversation keeps normal chat margins; photos
        // must not become a full-screen edge-to-edge block.
        val maxWidth = minOf(incoming, (resources.displayMetrics.widthPixels * .84f).toInt(), (380 * density).toInt())
        var width = maxWidth
        var height = (width / ratio).toInt().coerceAtLeast(1)
        val maxHeight = (480 * density).toInt()
        // Tall images are capped in height and their width is recomputed to keep the ratio. At
        // density 2 with a ratio of 0.5, a height of 1520 becomes 960 and the width becomes 480.
        if (height > maxHeight) {
            height = maxHeight
            width = (height * ratio).toInt().coerceAtLeast(1)
        }
        // Dimensions come from the image's own aspect ratio.
        setMeasuredDimension(width, height)
    }
}
