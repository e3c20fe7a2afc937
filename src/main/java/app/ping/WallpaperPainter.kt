package app.ping

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.util.LruCache

/**
 * The single place wallpapers are drawn. For a given [ThemeStore.Resolved]
 * theme it builds a [LayerDrawable]:
 *
 *   layer 0 — `r.palette.bg`, or the gradient start colour for GRADIENT.
 *   layer 1 — per [ThemeCatalog.Wallpaper.kind]:
 *               TILE / TEXTURE → alpha-baked tile bitmap, tinted to
 *                                `r.palette.bubbleMeStroke` when
 *                                [ThemeCatalog.Wallpaper.tintable] is set,
 *                                grey otherwise, drawn at `r.wallpaperAlpha`.
 *               CLASSIC        → the untinted doodle tile.
 *               GRADIENT       → a top-to-bottom gradient.
 *               SOLID          → no second layer.
 *
 * Caches: per-theme [LayerDrawable] cached in a small LRU; per-tile tinted
 * [Bitmap] cached so the same tile and tint aren't decoded and re-tinted
 * again. Also exposes [preview] for the picker thumbnail and [buildClassic]
 * for a fixed classic doodle background.
 */
object WallpaperPainter {

    /** Cached theme drawables. Keyed by id + bg + tint + wallpaper alpha. */
    private val cache = LruCache<String, LayerDrawable>(24)

    /** Tinted bitmaps, per tile resource name + tint colour. */
    private val tileCache = LruCache<String, Bitmap>(16)

    /**
     * Build the current LayerDrawable for [r]. Returns a mutated copy of the
     * cached drawable so callers don't share drawable state.
     */
    fun build(ctx: Context, r: ThemeStore.Resolved): LayerDrawable {
        val cacheKey = "${r.wallpaper.id}|${r.palette.bg}|${r.palette.bubbleMeStroke}|${r.wallpaperAlpha}"
        // A hit skips building the layers; the returned copy still comes from the cached instance.
        cache.get(cacheKey)?.let { return it.constantState?.newDrawable()?.mutate() as? LayerDrawable ?: it }

        val base = ColorDrawable(when (r.wallpaper.kind) {
            // The base layer under a gradient uses the gradient's start colour, or the palette
            // background when that is null.
            ThemeCatalog.WallpaperKind.GRADIENT -> r.wallpaper.gradientFrom ?: r.palette.bg
            else -> r.palette.bg
        }.toInt())
        val tile: Drawable? = when (r.wallpaper.kind) {
            ThemeCatalog.WallpaperKind.TILE,
            ThemeCatalog.WallpaperKind.TEXTURE -> tile(ctx, r.wallpaper, tintFor(r), r.wallpaperAlpha)
            ThemeCatalog.WallpaperKind.CLASSIC -> classicTile(ctx)
            ThemeCatalog.WallpaperKind.SOLID -> null
            ThemeCatalog.WallpaperKind.GRADIENT ->
                GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM,
                    intArrayOf(
                        (r.wallpaper.gradientFrom ?: r.palette.bg).toInt(),
                        (r.wallpaper.gradientTo ?: r.palette.bg).toInt()
                    )
                )
        }
        val layerDrawable = if (tile != null) {
            LayerDrawable(arrayOf(base, tile))
        } else LayerDrawable(arrayOf(base))
        // The cache keeps the original drawable. Callers get copies from its constant state, and
        // the original itself only when no constant state exists.
        cache.put(cacheKey, layerDrawable)
        return layerDrawable.constantState?.newDrawable()?.mutate() as? LayerDrawable
            ?: layerDrawable
    }

    /** Tint for TILE / TEXTURE wallpapers: the stroke accent if tintable, grey otherwise. */
    private fun tintFor(r: ThemeStore.Resolved): Int =
        if (r.wallpaper.tintable) r.palette.bubbleMeStroke.toInt() else Color.GRAY

    /**
     * Fixed background plus the classic doodle tile, independent of the
     * selected theme.
     */
    fun buildClassic(ctx: Context): LayerDrawable {
        val base = ColorDrawable(0xFF10243D.toInt())
        val tile = classicTile(ctx)
        return if (tile != null) LayerDrawable(arrayOf<Drawable>(base, tile))
        else LayerDrawable(arrayOf<Drawable>(base))
    }

    private fun classicTile(ctx: Context): BitmapDrawable? {
        val resId = ctx.resources.getIdentifier("doodle_tile", "drawable", ctx.packageName)
        // getIdentifier returns 0 for a missing resource, so the background falls back to the base
        // colour alone.
        if (resId == 0) return null
        val src = BitmapFactory.decodeResource(ctx.resources, resId) ?: return null
        return BitmapDrawable(ctx.resources, src).apply {
            setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT)
        }
    }

    /**
     * Build a tinted tile drawable. Bakes the tint into the bitmap's RGB
     * channels (preserving alpha) once per (resource, tint) and caches the
     * result.
     */
    private fun tile(ctx: Context, wp: ThemeCatalog.Wallpaper, tint: Int, alpha: Int): BitmapDrawable? {
        val tileName = wp.tile ?: return null
        // Alpha is left out of the key because it is applied per drawable, so one baked bitmap
        // serves every alpha.
        val key = "$tileName|$tint"
        // A `return null` inside this block leaves tile() entirely, so a failed lookup or decode
        // is not cached and is retried on the next call.
        val baked = tileCache.get(key) ?: run {
            val resId = ctx.resources.getIdentifier(tileName, "drawable", ctx.packageName)
            if (resId == 0) return null
            val src = BitmapFactory.decodeResource(ctx.resources, resId) ?: return null
            val w = src.width
            val h = src.height
            // One int per pixel, so a 256×256 tile needs 65,536 entries.
            val pixels = IntArray(w * h)
            src.getPixels(pixels, 0, w, 0, 0, w, h)
            val tr = Color.red(tint)
            val tg = Color.green(tint)
            val tb = Color.blue(tint)
            for (i in pixels.indices) {
                val a = (pixels[i] ushr 24) and 0xFF
                // Fully transparent pixels become 0 so their RGB never picks up the tint.
                if (a == 0) { pixels[i] = 0; continue }
                // Keeps the source alpha and replaces RGB with the tint; the tint's own alpha is
                // dropped. For example, 0x80123456 with tint 0xFF888888 becomes 0x80888888.
                pixels[i] = (a shl 24) or (tr shl 16) or (tg shl 8) or tb
            }
            val out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            out.setPixels(pixels, 0, w, 0, 0, w, h)
            tileCache.put(key, out)
            out
        }
        // Each call wraps the shared cached bitmap in a new drawable, so alpha and tile mode set
        // here never leak between callers.
        return BitmapDrawable(ctx.resources, baked).apply {
            setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT)
            // The alpha is clamped to 0..255, so 300 becomes 255 and -5 becomes 0.
            this.alpha = alpha.coerceIn(0, 255)
        }
    }

    /**
     * A wallpaper-picker cell preview, bounded to [sizePx] square.
     *
     * Per kind:
     *   - GRADIENT         → the gradient only.
     *   - SOLID            → palette.bg only.
     *   - CLASSIC          → palette.bg + raw doodle tile.
     *   - TILE / TEXTURE   → palette.bg + tinted tile at alpha 90
     *     (120 for TEXTURE).
     */
    fun preview(ctx: Context, wp: ThemeCatalog.Wallpaper, r: ThemeStore.Resolved, sizePx: Int): Drawable {
        val base: Drawable = when (wp.kind) {
            ThemeCatalog.WallpaperKind.GRADIENT -> GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                intArrayOf(
                    (wp.gradientFrom ?: r.palette.bg).toInt(),
                    (wp.gradientTo ?: r.palette.bg).toInt()
                )
            )
            else -> ColorDrawable(r.palette.bg.toInt())
        }
        val tile: Drawable? = when (wp.kind) {
            ThemeCatalog.WallpaperKind.GRADIENT,
            ThemeCatalog.WallpaperKind.SOLID -> null
            ThemeCatalog.WallpaperKind.CLASSIC -> classicTile(ctx)
            else -> tile(ctx, wp, tintFor(r.copy(wallpaper = wp)),
                if (wp.kind == ThemeCatalog.WallpaperKind.TEXTURE) 120 else 90)
        }
        val ld = if (tile != null) LayerDrawable(arrayOf(base, tile))
        else LayerDrawable(arrayOf(base))
        // The bounds are fixed so the picker cell draws at sizePx square.
        ld.setBounds(0, 0, sizePx, sizePx)
        return ld
    }
}
