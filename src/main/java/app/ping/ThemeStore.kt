package app.ping

import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.RippleDrawable
import android.os.Build
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.Switch
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import java.util.concurrent.ConcurrentHashMap

/**
 * App-wide theme: themes with palettes, wallpapers and fonts (or following the system
 * light/dark when "auto" is on), and [apply] recolours a whole view tree so every
 * screen reacts. Every themed view's ORIGINAL colours are recorded once, then each
 * colour is mapped by a base→palette table and re-applied — recolouring is idempotent
 * and forward-only, so switching themes/mode/scale cleanly returns to the plain look.
 */
object ThemeStore {
    const val DARK = "dark"
    const val LIGHT = "light"
    const val AUTO = "auto"

    private const val PREFS = "theme"

    /** The persisted theme choices. */
    data class Config(
        val mode: String = DARK,
        val auto: Boolean = false,
        val themeId: String = ThemeCatalog.CLASSIC_DARK,
        val autoDarkId: String = ThemeCatalog.CLASSIC_DARK,
        val autoLightId: String = ThemeCatalog.CLASSIC_LIGHT,
        val fontId: String = ThemeCatalog.FONT_SYSTEM,
        val textScale: Float = 1.0f,
        val bubbleCornerDp: Int = 18,
        val wallpaperId: String = ThemeCatalog.WP_CLASSIC,
        val wallpaperOpacityPct: Int = 100,
        val glassTransparency: Int = -1,
        val accentId: String = "",
    )

    /** A ready-to-apply resolution of [Config]. */
    data class Resolved(
        val theme: ThemeCatalog.Theme,
        val palette: ThemeCatalog.Palette,
        val wallpaper: ThemeCatalog.Wallpaper,
        val wallpaperAlpha: Int,
        val font: ThemeCatalog.FontChoice,
        val textScale: Float,
        val bubbleCornerDp: Int,
        val signature: Int,
    )

    /**
     * Values are clamped on read, so out-of-range values written through update are corrected on
     * the next read.
     */
    fun config(ctx: Context): Config {
        val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return Config(
            mode = p.getString("mode", DARK) ?: DARK,
            auto = p.getBoolean("auto", false),
            themeId = p.getString("theme_id", "") ?: "",
            autoDarkId = p.getString("auto_dark_id", ThemeCatalog.CLASSIC_DARK) ?: ThemeCatalog.CLASSIC_DARK,
            autoLightId = p.getString("auto_light_id", ThemeCatalog.CLASSIC_LIGHT) ?: ThemeCatalog.CLASSIC_LIGHT,
            fontId = p.getString("font_id", ThemeCatalog.FONT_SYSTEM) ?: ThemeCatalog.FONT_SYSTEM,
            textScale = p.getFloat("text_scale", 1.0f).coerceIn(0.85f, 1.25f),
            bubbleCornerDp = p.getInt("bubble_corner", 18).coerceIn(8, 28),
            wallpaperId = p.getString("wp_id", "") ?: "",
            wallpaperOpacityPct = p.getInt("wp_opacity", 100).coerceIn(0, 100),
            glassTransparency = p.getInt("glass_transp", -1).coerceIn(-1, 100),
            accentId = p.getString("accent_id", "") ?: "",
        )
    }

    /**
     * This is a read-modify-write of every key, and apply() persists asynchronously.
     */
    fun update(ctx: Context, f: (Config) -> Config) {
        val c = f(config(ctx))
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("mode", c.mode)
            .putBoolean("auto", c.auto)
            .putString("theme_id", c.themeId)
            .putString("auto_dark_id", c.autoDarkId)
            .putString("auto_light_id", c.autoLightId)
            .putString("font_id", c.fontId)
            .putFloat("text_scale", c.textScale)
            .putInt("bubble_corner", c.bubbleCornerDp)
            .putString("wp_id", c.wallpaperId)
            .putInt("wp_opacity", c.wallpaperOpacityPct)
            .putInt("glass_transp", c.glassTransparency)
            .putString("accent_id", c.accentId)
            .apply()
    }

    /** True when the system is currently in dark mode (used by auto). */
    private fun nightMode(ctx: Context): Boolean =
        (ctx.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
            Configuration.UI_MODE_NIGHT_YES

    /** The theme that is in effect right now (resolving auto against the system mode). */
    fun activeTheme(ctx: Context): ThemeCatalog.Theme {
        val c = config(ctx)
        val id = when {
            // Auto takes precedence over any explicit theme id.
            c.auto -> if (nightMode(ctx)) c.autoDarkId else c.autoLightId
            c.themeId.isNotBlank() -> c.themeId
            else -> if (c.mode == LIGHT) ThemeCatalog.CLASSIC_LIGHT else ThemeCatalog.CLASSIC_DARK
        }
        return ThemeCatalog.theme(id)
    }

    /** The effective mode of the active theme: dark or light. */
    fun current(ctx: Context): String = if (activeTheme(ctx).dark) DARK else LIGHT

    /**
     * Any mode other than LIGHT becomes DARK. Auto is switched off and the matching classic theme
     * is pinned.
     */
    fun set(ctx: Context, mode: String) = update(ctx) {
        it.copy(
            mode = if (mode == LIGHT) LIGHT else DARK,
            auto = false,
            themeId = if (mode == LIGHT) ThemeCatalog.CLASSIC_LIGHT else ThemeCatalog.CLASSIC_DARK,
        )
    }

    fun isLight(ctx: Context): Boolean = current(ctx) == LIGHT

    /** Resolve the persisted choices to everything a screen needs. */
    fun resolved(ctx: Context): Resolved {
        val c = config(ctx)
        val theme = activeTheme(ctx)
        var pal = theme.palette
        // A user accent re-derives the primary/accent slots, the own-bubble tints,
        // the bubble strokes and the read ticks from the accent colour.
        if (c.accentId.isNotBlank()) {
            // An accent id that matches no catalogue entry is ignored, and the theme palette stays
            // as is.
            ThemeCatalog.accents.firstOrNull { it.id == c.accentId }?.let { a ->
                val col = a.color
                pal = pal.copy(
                    primary = ThemeCatalog.whiteReadable(col),
                    primaryLight = mixc(col, 0xFFFFFFL, 0.18),
                    primaryDark = mixc(col, 0x000000L, 0.18),
                    accent = col,
                    bubbleMeStart = ThemeCatalog.whiteReadable(mixc(col, 0xFFFFFFL, 0.06)),
                    bubbleMeEnd = ThemeCatalog.whiteReadable(mixc(col, 0x000000L, 0.10)),
                    bubbleMeStroke = withAlphaC(mixc(col, 0xFFFFFFL, 0.45), 112),
                    bubbleThemStroke = withAlphaC(mixc(col, 0xFFFFFFL, 0.50), 77),
                    tickRead = mixc(col, 0xFFFFFFL, 0.25),
                )
            }
        }
        // Glass transparency (the user's value, or the theme's when -1) maps 0..100 to a
        // glass alpha of 250..90.
        var glassAlpha = (250 - 160 * (if (c.glassTransparency >= 0) c.glassTransparency else theme.glassTransparency) / 100).coerceIn(90, 250)
        // Only the alpha of the glass colour is replaced. A transparency of 50 gives 250 − 80 =
        // 170.
        pal = pal.copy(glass = withAlphaC(pal.glass, glassAlpha))
        // A blank wallpaper id falls back to the theme's own wallpaper.
        val wpId = if (c.wallpaperId.isNotBlank()) c.wallpaperId else theme.wallpaperId
        val wallpaper = ThemeCatalog.wallpaper(wpId)
        // Integer division truncates: 255 × 50 / 100 = 127. Any value below 255 rules out the
        // identity path.
        val alpha = theme.wallpaperOpacity * c.wallpaperOpacityPct / 100
        // The palette hash is part of the signature, so accent and glass changes alter it too. Any
        // change here makes walk re-theme instead of only verifying.
        val sig = listOf(
            theme.id, pal.hashCode(), wallpaper.id, alpha, c.fontId,
            c.textScale, c.bubbleCornerDp,
        ).hashCode()
        return Resolved(
            theme, pal, wallpaper, alpha, ThemeCatalog.font(c.fontId),
            c.textScale, c.bubbleCornerDp, sig,
        )
    }

    /** Maps every base colour in [BASE] to the palette colour at the same index.
     *  Built on apply only. */
    private fun baseMap(p: ThemeCatalog.Palette): Map<Int, Int> {
        // Each value must stay at the same index as its base colour in BASE. Both arrays hold 23
        // entries, so adding a slot means adding it to both at the same position. The last four
        // entries send the three bg_update_glass gradient stops to glass and its stroke to
        // glassStroke.
        val vals = longArrayOf(
            p.bg, p.card, p.field, p.text, p.textDim, p.divider,
            p.primary, p.primaryDark, p.primaryLight, p.accent,
            p.bubbleMeStart, p.bubbleMeEnd, p.bubbleMeStroke,
            p.bubbleThem, p.bubbleThemStroke,
            p.glass, p.glassStroke, p.tickRead, p.logoBg,
            p.glass, p.glass, p.glass,
            p.glassStroke,
        )
        // Keys and values are narrowed with toInt so they compare equal to the signed ARGB ints
        // that views report. For example, 0xFF10243D becomes a negative Int. Sizing to twice the
        // entry count keeps the map under the default load factor, so it never rehashes.
        return HashMap<Int, Int>(BASE.size * 2).also { m ->
            for (i in BASE.indices) m[BASE[i].toInt()] = vals[i].toInt()
        }
    }

    /** True when a fully-default resolution is active — restore pristine original. */
    private fun isIdentity(r: Resolved, c: Config): Boolean =
        r.theme.id == ThemeCatalog.CLASSIC_DARK &&
            r.font.id == ThemeCatalog.FONT_SYSTEM &&
            r.textScale == 1.0f &&
            r.bubbleCornerDp == 18 &&
            r.wallpaper.id == ThemeCatalog.WP_CLASSIC &&
            r.wallpaperAlpha == 255 &&
            c.accentId.isBlank() && c.glassTransparency < 0

    /** Per-view bookkeeping. `orig*` hold the base values captured once; `*Applied`
     *  hold what we LAST set. On re-apply a current value still equal to the
     *  `*Applied` means WE set it (map from the clean `orig`); anything else means the
     *  view itself swapped state — adopt the new value as the new base and theme that. */
    private class Orig {
        var textColor: Int? = null
        var textApplied: Int? = null
        var hintColor: Int? = null
        var hintApplied: Int? = null
        /**
         * -1 means no size was captured, and the view is not a TextView.
         */
        var textSizePx = -1f
        var sizeApplied = -1f
        var bgSolid: Int? = null
        var bgApplied: Int? = null
        var gradColors: IntArray? = null
        var gradApplied: IntArray? = null
        var gradStroke: Int? = null
        var strokeApplied: Int? = null
        var bubbleRadii: FloatArray? = null
        var wasWallpaper = false
        var bgTint: Int? = null
        var tintApplied: Int? = null
        var typeface: Typeface? = null // creation-time style (bold/italic)
        var typefaceApplied: Typeface? = null // what we last set (detect external reverts)
        var knownRes: Int? = null // which known gradient drawable this is
        var layerColors: IntArray? = null // colour layers of a layered background, 0 for other layers
        var trackTint: ColorStateList? = null // a switch's own track and thumb tints
        var thumbTint: ColorStateList? = null
    }

    /** Signature of a known gradient drawable. A null `radiiDp` skips the corner check. */
    private class KnownGrad(
        val shape: Int,
        val radiiDp: FloatArray?,
        val solidColor: Int?,
        val colors: IntArray?,
        val strokeWidthDp: Float,
        val strokeColor: Int?,
    )

    /** The view's recorded originals, captured (and tagged) on first use. */
    private fun origOf(v: View): Orig {
        (v.getTag(R.id.tag_theme_orig) as? Orig)?.let { return it }
        val o = Orig()
        if (v is TextView) {
            // Only the default colour of each state list is captured.
            o.textColor = v.textColors?.defaultColor
            o.hintColor = v.hintTextColors?.defaultColor
            o.textSizePx = v.textSize
            o.typeface = v.typeface
        }
        if (v is Switch) { o.trackTint = v.trackTintList; o.thumbTint = v.thumbTintList }
        v.setTag(R.id.tag_theme_orig, o)
        return o
    }

    /** Recolour [root] and its descendants. Cheap to call again. */
    fun apply(root: View, mode: String) {
        val r = resolved(root.context)
        ButtonFeedback.apply(root)
        // A null map selects the restore path for every view that was themed before.
        walk(root, r, if (isIdentity(r, config(root.context))) null else baseMap(r.palette))
    }

    /** Re-apply with the current mode. Cheap — views already carrying the signature
     *  are only verified. */
    fun reapply(root: View) = apply(root, current(root.context))

    private fun walk(v: View, r: Resolved, map: Map<Int, Int>?) {
        val sig = v.getTag(R.id.tag_theme_sig) as? Int
        val orig = v.getTag(R.id.tag_theme_orig) as? Orig
        val fresh = r.signature
        // A matching signature plus intact state means nothing needs rewriting; only the children
        // are still visited.
        if (sig == fresh && orig != null) {
            if (verifyView(v, orig, r)) {
                if (v is ViewGroup) {
                    for (i in 0 until v.childCount) walk(v.getChildAt(i), r, map)
                }
                return
            }
            // The marker persisted but the view's theme state was knocked out — re-theme below.
            v.setTag(R.id.tag_theme_sig, null)
        }
        // A view never themed needs no work in identity mode — and not capturing it
        // keeps the marker absent, so untouched views stay pristine.
        if (map == null && sig == null && orig == null) {
            if (v is ViewGroup) {
                for (i in 0 until v.childCount) walk(v.getChildAt(i), r, map)
            }
            return
        }
        // Originals are captured here, before any colour is written, so they hold the view's
        // un-themed look.
        val o = origOf(v)
        if (map == null) {
            restoreView(v, o)
        } else {
            themeBackground(v, r, map, o)
            if (v is TextView) themeText(v, r, map, o)
            // Switches get explicit track/thumb tints; the thumb follows the palette's primary.
            if (v is Switch) {
                v.trackTintList = ColorStateList.valueOf(0xFFCBD5E1.toInt())
                // The thumb takes whatever the palette maps 0xFF2563EB to, falling back to that
                // colour itself.
                v.thumbTintList = ColorStateList.valueOf(map[0xFF2563EB.toInt()] ?: 0xFF2563EB.toInt())
            }
        }
        // The marker is set in both branches, so a restored view is verified rather than restored
        // again on the next walk.
        v.setTag(R.id.tag_theme_sig, fresh)
        if (v is ViewGroup) {
            for (i in 0 until v.childCount) walk(v.getChildAt(i), r, map)
        }
    }

    /** Whether the view still shows the text colour, size, typeface and background
     *  colour that were last applied to it. */
    private fun verifyView(v: View, o: Orig, r: Resolved): Boolean {
        if (v is TextView) {
            o.textApplied?.let {
                if (v.currentTextColor != it) return false
            }
            // A size of -1 means none was applied, so the size check is skipped.
            if (o.sizeApplied > 0f && Math.abs(v.textSize - o.sizeApplied) > 0.01f) return false
            // Identity comparison: a typeface set by anything else, even an equal one, forces a
            // re-theme.
            o.typefaceApplied?.let { if (v.typeface !== it) return false }
        }
        o.bgApplied?.let {
            val bg = v.background
            when (bg) {
                is ColorDrawable -> if (bg.color != it) return false
                is GradientDrawable -> if (bg.color?.defaultColor != it) return false
                is RippleDrawable -> {
                    val gd = if (bg.numberOfLayers > 0) bg.getDrawable(0) as? GradientDrawable else null
                    if (gd?.color?.defaultColor != it) return false
                }
            }
        }
        // Backgrounds of other drawable types are not checked and always pass.
        return true
    }

    /** Current value is still our last-applied value (or the original) → ours; anything
     *  else means the view changed state on its own → treat it as the new base. */
    private fun adopt(orig: Int?, applied: Int?, current: Int): Int =
        if (orig == null || applied == null || current == applied || current == orig) (orig ?: current) else current

    private fun themeBackground(v: View, r: Resolved, map: Map<Int, Int>, o: Orig) {
        // A wallpaper backdrop is rebuilt whole for the resolved theme.
        if (o.wasWallpaper) {
            v.background = WallpaperPainter.build(v.context, r)
            return
        }
        when (val bg = v.background) {
            is RippleDrawable -> {
                // Identify before mutate(), while the constant state is still the shared one.
                (if (bg.numberOfLayers > 0) bg.getDrawable(0) as? GradientDrawable else null)?.let {
                    identifyKnown(v.context, it, o)
                }
                // Mutating keeps the change from reaching other views that share this drawable's
                // state.
                bg.mutate()
                (if (bg.numberOfLayers > 0) bg.getDrawable(0) as? GradientDrawable else null)?.let {
                    themeGradient(v, it, r, map, o)
                }
            }
            is LayerDrawable -> if (isWallpaper(bg)) {
                o.wasWallpaper = true
                v.background = WallpaperPainter.build(v.context, r)
                return
            } else {
                bg.mutate()
                // Colour layers are recorded at first sight and always mapped from those colours.
                val base = o.layerColors
                    ?: IntArray(bg.numberOfLayers) { (bg.getDrawable(it) as? ColorDrawable)?.color ?: 0 }.also { o.layerColors = it }
                for (i in 0 until bg.numberOfLayers) {
                    val l = bg.getDrawable(i)
                    if (l is ColorDrawable) map[base[i]]?.let { l.color = it }
                }
            }
            is ColorDrawable -> {
                o.bgSolid = adopt(o.bgSolid, o.bgApplied, bg.color)
                // The null check just above makes the !! safe here.
                if (o.bgSolid != null) map[o.bgSolid!!]?.let {
                    v.setBackgroundColor(it)
                    o.bgApplied = it
                }
            }
            is GradientDrawable -> themeGradient(v, bg, r, map, o)
        }
        // Programmatic tints (setBackgroundTintList) override the drawable's own
        // colours, so they must be re-pointed too. Remap via the palette map; tints
        // outside the map are left as-is.
        v.backgroundTintList?.let {
            o.bgTint = adopt(o.bgTint, o.tintApplied, it.defaultColor)
            o.bgTint?.let { t -> map[t]?.let { nt ->
                v.backgroundTintList = ColorStateList.valueOf(nt)
                o.tintApplied = nt
            } }
        }
    }

    /** A two-layer backdrop of a solid base and a tiled bitmap — a wallpaper. */
    private fun isWallpaper(bg: LayerDrawable): Boolean =
        bg.numberOfLayers == 2 &&
            bg.getDrawable(0) is ColorDrawable &&
            (bg.getDrawable(1) as? BitmapDrawable)?.tileModeX != null

    private fun themeGradient(v: View, gd: GradientDrawable, r: Resolved, map: Map<Int, Int>, o: Orig) {
        identifyKnown(v.context, gd, o)
        gd.mutate()
        gd.color?.let {
            o.bgSolid = adopt(o.bgSolid, o.bgApplied, it.defaultColor)
            o.bgSolid?.let { c -> map[c]?.let { nc ->
                gd.setColor(ColorStateList.valueOf(nc))
                o.bgApplied = nc
            } }
        }
        gradColors(gd, o)?.let { cur ->
            // `gradColors` holds the captured base set; a current set that is neither
            // the base nor what we last applied is adopted as the new base.
            val prevBase = o.gradColors
            val prevApplied = o.gradApplied
            // The first sight records the base. Later, a set matching neither the base nor our
            // last write means the view swapped drawables itself, so that set becomes the base.
            val base = if (prevBase == null) {
                cur.copyOf()
            } else if (prevApplied != null && !cur.contentEquals(prevApplied) && !cur.contentEquals(prevBase)) {
                cur.copyOf()
            } else {
                prevBase
            }
            o.gradColors = base
            var changed = false
            val next = IntArray(base.size) { i ->
                val m = map[base[i]]
                if (m != null) { changed = true; m } else base[i]
            }
            // Colours are written only when at least one stop maps, so gradients outside the
            // palette are left untouched.
            if (changed) {
                gd.colors = next
                o.gradApplied = next
            }
        }
        // The stroke colour comes from the known-gradient registry rather than the drawable, so
        // only identified drawables get a re-coloured stroke.
        knownStroke(o)?.let {
            o.gradStroke = adopt(o.gradStroke, o.strokeApplied, it)
            o.gradStroke?.let { c -> map[c]?.let { nc ->
                setGradStroke(v.context, gd, o, nc)
                o.strokeApplied = nc
            } }
        }
        gd.cornerRadii?.let {
            // The bubble radii are captured once and every later scale starts from them. With
            // bubbleCornerDp 9, k is 0.5, so an 18 px corner becomes 9 px and a 4 px corner
            // becomes 2 px.
            if (o.bubbleRadii == null && isBubbleShape(it)) o.bubbleRadii = it.copyOf()
            // Only bubble-shaped corners follow the bubble-corner setting.
            o.bubbleRadii?.let { base ->
                val k = r.bubbleCornerDp / 18f
                gd.cornerRadii = FloatArray(base.size) { i -> base[i] * k }
            }
        }
    }

    /** A rounded shape with a clearly smaller corner — the chat bubble signature. */
    private fun isBubbleShape(radii: FloatArray): Boolean {
        if (radii.size != 8) return false
        // Only the x radius of each corner pair is compared. For bg_bubble_me the values are 18,
        // 18, 18, 4: hi is 18 and lo is 4, which is under 9, so it counts as a bubble. Equal
        // corners never count.
        val c = floatArrayOf(radii[0], radii[2], radii[4], radii[6]) // TL,TR,BR,BL
        val hi = c.maxOrNull() ?: return false
        val lo = c.minOrNull() ?: return false
        return hi > 0 && lo < hi * 0.5f
    }

    private fun themeText(v: TextView, r: Resolved, map: Map<Int, Int>, o: Orig) {
        o.textColor = adopt(o.textColor, o.textApplied, v.currentTextColor)
        o.textColor?.let { map[it]?.let { nc -> v.setTextColor(nc) ; o.textApplied = nc } }
        // Hints are themed only when a hint colour was captured at first sight.
        o.hintColor?.let {
            o.hintColor = adopt(it, o.hintApplied, v.hintTextColors?.defaultColor ?: it)
            o.hintColor?.let { hc -> map[hc]?.let { nc -> v.setHintTextColor(nc); o.hintApplied = nc } }
        }
        // Scale from the captured original size so scaling never stacks.
        if (o.textSizePx > 0f) {
            // Scaling always starts from the captured size. For example, 42 px at scale 1.25 gives
            // 52.5 px.
            val target = o.textSizePx * r.textScale
            if (Math.abs(v.textSize - target) > 0.01f) v.setTextSize(TypedValue.COMPLEX_UNIT_PX, target)
            o.sizeApplied = target
        }
        // Font: the theme's face, keeping the view's creation-time bold/italic style by
        // using the bold asset where there is one.
        val wantFace: Typeface? = when {
            // With the system font, the creation-time typeface is put back.
            r.font.id == ThemeCatalog.FONT_SYSTEM -> o.typeface
            else -> {
                val style = o.typeface?.style ?: Typeface.NORMAL
                // Infix and binds tighter than !=, so this tests the bold bit.
                val name = if (style and Typeface.BOLD != 0) r.font.resNameBold ?: r.font.resName else r.font.resName
                typeface(v.context, name)?.let {
                    if (name == r.font.resNameBold) {
                        // The bold asset is itself the bold face — re-impose only italic.
                        if (style and Typeface.ITALIC != 0) Typeface.create(it, Typeface.ITALIC) else it
                    } else when (style) {
                        Typeface.BOLD_ITALIC -> Typeface.create(it, Typeface.BOLD_ITALIC)
                        Typeface.BOLD -> Typeface.create(it, Typeface.BOLD)
                        Typeface.ITALIC -> Typeface.create(it, Typeface.ITALIC)
                        else -> it
                    }
                }
            }
        }
        // Write whenever the desired face differs from what the view shows.
        wantFace?.let { want -> if (v.typeface !== want) { v.typeface = want; o.typefaceApplied = want } }
    }

    private fun restoreView(v: View, o: Orig) {
        if (o.wasWallpaper) { // drop a built wallpaper backdrop back to the classic one
            v.background = WallpaperPainter.buildClassic(v.context)
            o.wasWallpaper = false
        }
        when (val bg = v.background) {
            is RippleDrawable -> {
                bg.mutate()
                (if (bg.numberOfLayers > 0) bg.getDrawable(0) as? GradientDrawable else null)?.let { gd ->
                    gd.mutate()
                    o.gradColors?.let { gd.colors = it }
                    o.bgSolid?.let { gd.color = ColorStateList.valueOf(it) }
                    o.gradStroke?.let { setGradStroke(v.context, gd, o, it) }
                }
            }
            is ColorDrawable -> o.bgSolid?.let { v.setBackgroundColor(it) }
            is LayerDrawable -> o.layerColors?.forEachIndexed { i, c -> (bg.getDrawable(i) as? ColorDrawable)?.color = c }
            is GradientDrawable -> {
                bg.mutate()
                o.gradColors?.let { bg.colors = it }
                o.bgSolid?.let { bg.color = ColorStateList.valueOf(it) }
                o.gradStroke?.let { setGradStroke(v.context, bg, o, it) }
                // A copy is stored so later scaling never writes into the saved base radii.
                o.bubbleRadii?.let { bg.cornerRadii = it.copyOf() } // un-scale the bubble shape
            }
        }
        // Record the pristine values as the new "applied" baseline so a later theme
        // change still cleanly re-skins from this state.
        o.bgApplied = o.bgSolid
        o.gradApplied = o.gradColors?.copyOf()
        o.strokeApplied = o.gradStroke
        o.bgTint?.let { v.backgroundTintList = ColorStateList.valueOf(it) }
        o.tintApplied = o.bgTint
        if (v is TextView) {
            o.textColor?.let { v.setTextColor(it) }
            o.hintColor?.let { v.setHintTextColor(it) }
            o.textApplied = o.textColor; o.hintApplied = o.hintColor
            if (o.textSizePx > 0f) { v.setTextSize(TypedValue.COMPLEX_UNIT_PX, o.textSizePx); o.sizeApplied = o.textSizePx }
            o.typeface?.let { v.typeface = it }
            o.typefaceApplied = o.typeface
        }
        if (v is Switch) { v.trackTintList = o.trackTint; v.thumbTintList = o.thumbTint }
    }

    /** Cache of loaded font resources so apply never re-inflates a font per view.
     *  A font that fails to load is not cached (the map holds no nulls). */
    private val fontCache = ConcurrentHashMap<String, Typeface>()
    private fun typeface(ctx: Context, resName: String?): Typeface? {
        if (resName == null) return null
        fontCache[resName]?.let { return it }
        val id = ctx.resources.getIdentifier(resName, "font", ctx.packageName)
        // getIdentifier returns 0 for an unknown name. A failed load yields null, is not cached,
        // and is retried on the next call.
        val loaded = if (id != 0) runCatching { ResourcesCompat.getFont(ctx, id) }.getOrNull() else null
        // putIfAbsent hands back the instance already cached if another caller raced in first.
        // Every caller therefore gets one shared Typeface per name, which matters because
        // verifyView and themeText compare typefaces by reference.
        return loaded?.let { fontCache.putIfAbsent(resName, it) ?: it }
    }

    private fun gradColors(gd: GradientDrawable, o: Orig): IntArray? =
        if (Build.VERSION.SDK_INT >= 29) {
            gd.colors
        } else {
            // Below API 29 the colours come from the known-gradient registry.
            o.knownRes?.let { KNOWN_GRADIENTS[it]?.colors?.copyOf() }
        }

    private fun knownStroke(o: Orig) = o.knownRes?.let { KNOWN_GRADIENTS[it]?.strokeColor }

    private fun setGradStroke(ctx: Context, gd: GradientDrawable, o: Orig, color: Int) {
        // An unidentified drawable keeps its stroke as is.
        val g = KNOWN_GRADIENTS[o.knownRes ?: return] ?: return
        if (g.strokeWidthDp <= 0f) return // unstroked drawables stay unstroked
        gd.setStroke(
            (g.strokeWidthDp * ctx.resources.displayMetrics.density).toInt().coerceAtLeast(1),
            color
        )
    }

    /** Tolerated difference, in px, between a drawable's corner radius and a known one. */
    private const val RADIUS_EPSILON_PX = 1f

    /**
     * Identify which known gradient drawable [gd] is: first by its shared constant
     * state, then by shape, corner radii and fill.
     */
    internal fun identifyGradientRes(ctx: Context, gd: GradientDrawable): Int? {
        // Fast path: an unmutated inflation shares the resource's constant state.
        gd.constantState?.let { st ->
            for (res in KNOWN_GRADIENTS.keys) runCatching {
                // runCatching is inline, so this return leaves identifyGradientRes directly with
                // the first matching resource.
                if (ContextCompat.getDrawable(ctx, res)?.constantState === st) return res
            }
        }
        // Structural signature: a gradient has no solid colour; a known solid must match.
        val radii = gd.cornerRadii
        val solid = gd.color?.defaultColor
        val density = ctx.resources.displayMetrics.density
        // Entries are tried in declaration order (mapOf keeps insertion order), and the first fit
        // wins. bg_composer and bg_field differ only in corner radius, so the radius check is what
        // tells them apart.
        return KNOWN_GRADIENTS.entries.firstOrNull { (_, g) ->
            gd.shape == g.shape &&
                (g.radiiDp?.let { want ->
                    radii != null && radii.size == 8 && want.indices.all { i ->
                        Math.abs(radii[i] - want[i] * density) <= RADIUS_EPSILON_PX
                    }
                } ?: true) &&
                !(g.colors != null && solid != null) &&
                (g.solidColor == null || solid == g.solidColor)
        }?.key
    }

    private fun identifyKnown(ctx: Context, gd: GradientDrawable, o: Orig) {
        // When there is no match, the previously identified resource is kept.
        identifyGradientRes(ctx, gd)?.let { o.knownRes = it }
    }

    /** Known gradient drawables and their signatures, matched in this order. */
    private val KNOWN_GRADIENTS: Map<Int, KnownGrad> = mapOf(
        R.drawable.bg_bubble_me to KnownGrad(GradientDrawable.RECTANGLE, floatArrayOf(18f, 18f, 18f, 18f, 18f, 18f, 4f, 4f), null, intArrayOf(0xA62663BA.toInt(), 0x8F214B95.toInt()), 1f, 0x70B9D8FF),
        R.drawable.bg_bubble_them to KnownGrad(GradientDrawable.RECTANGLE, floatArrayOf(18f, 18f, 18f, 18f, 4f, 4f, 18f, 18f), 0x9416202F.toInt(), null, 1f, 0x4DB6D7FF),
        R.drawable.bg_button to KnownGrad(GradientDrawable.RECTANGLE, rect(16f), null, intArrayOf(0xFF3B82F6.toInt(), 0xFF2563EB.toInt()), 0f, null),
        R.drawable.bg_button_circle to KnownGrad(GradientDrawable.OVAL, null, null, intArrayOf(0xFF3B82F6.toInt(), 0xFF1D4ED8.toInt()), 1f, 0x40FFFFFF),
        R.drawable.bg_channel to KnownGrad(GradientDrawable.RECTANGLE, rect(14f), null, intArrayOf(0xFF059669.toInt(), 0xFF14B8A6.toInt()), 0f, null),
        R.drawable.bg_logo to KnownGrad(GradientDrawable.RECTANGLE, rect(26f), null, intArrayOf(0xFF3B82F6.toInt(), 0xFF7C3AED.toInt()), 0f, null),
        R.drawable.bg_update_glass to KnownGrad(GradientDrawable.RECTANGLE, rect(24f), null, intArrayOf(0xEA294461.toInt(), 0xEB1A304A.toInt(), 0xF0112036.toInt()), 1f, 0x66B6D7FF),
        R.drawable.bg_composer to KnownGrad(GradientDrawable.RECTANGLE, rect(24f), 0xFF0F172A.toInt(), null, 1f, 0xFF1E293B.toInt()),
        R.drawable.bg_field to KnownGrad(GradientDrawable.RECTANGLE, rect(16f), 0xFF0F172A.toInt(), null, 1f, 0xFF1E293B.toInt()),
        R.drawable.bg_glass_panel to KnownGrad(GradientDrawable.RECTANGLE, rect(18f), 0xF2121B29.toInt(), null, 1f, 0x2EFFFFFF),
    )

    /**
     * All four corners get the same radius on both axes.
     */
    private fun rect(r: Float) = FloatArray(8) { r }

    private fun mixc(c: Long, t: Long, f: Double): Long {
        // Each channel is a linear blend toward t, and the result is always opaque. Mixing
        // 0x000000 with white at 0.5 gives 127.5 per channel, truncated to 0xFF7F7F7F.
        val r = ((((c shr 16) and 0xFF) * (1 - f) + ((t shr 16) and 0xFF) * f).toLong() shl 16)
        val g = ((((c shr 8) and 0xFF) * (1 - f) + ((t shr 8) and 0xFF) * f).toLong() shl 8)
        val b = ((c and 0xFF) * (1 - f) + (t and 0xFF) * f).toLong()
        return 0xFF000000L or r or g or b
    }

    /**
     * Replaces only the alpha byte. An alpha of 112 becomes 0x70 in the top byte.
     */
    private fun withAlphaC(c: Long, a: Int): Long = (c and 0x00FFFFFFL) or (a.toLong() shl 24)

    /** The base colours, index-aligned with the palette values in [baseMap]. */
    private val BASE = longArrayOf(
        0xFF10243D, 0xFF16202F, 0xFF0F172A, 0xFFF1F5F9, 0xFF94A3B8, 0xFF1E293B,
        0xFF2563EB, 0xFF1D4ED8, 0xFF3B82F6, 0xFF7C3AED,
        0xA62663BA, 0x8F214B95, 0x70B9D8FF,
        0x9416202F, 0x4DB6D7FF,
        0xF2121B29, 0x2EFFFFFF, 0xFF60A5FA, 0xFF0B1220,
        0xEA294461, 0xEB1A304A, 0xF0112036,
        0x66B6D7FF,
    )
}
