package app.ping

/**
 * Holds fixed lists of fonts, wallpapers, accents and themes, each found by string id, plus the
 * color math that derives theme palettes. Properties are initialized in declaration order when the
 * object is first used.
 */
object ThemeCatalog {

    /**
     * The id of the first theme and the fallback in theme().
     */
    const val CLASSIC_DARK = "classic_dark"
    /**
     * Id of the second theme built in buildThemes, which uses the fixed LEGACY_LIGHT palette.
     */
    const val CLASSIC_LIGHT = "classic_light"
    /**
     * Id of the first wallpapers entry, so wallpaper() falls back to it for unknown ids.
     * buildThemes passes the same text as the literal "classic".
     */
    const val WP_CLASSIC = "classic"
    /**
     * Id of the SOLID entry. Every theme that passes "none" pairs it with opacity 0.
     */
    const val WP_NONE = "none"

    /**
     * Decides which optional Wallpaper fields are filled. TILE and TEXTURE entries set tile,
     * GRADIENT entries set gradientFrom and gradientTo, and CLASSIC and SOLID set neither.
     */
    enum class WallpaperKind { CLASSIC, SOLID, GRADIENT, TILE, TEXTURE }

    /**
     * The gradient bounds are opaque ARGB values packed in Longs. In the list below, only TEXTURE
     * entries set tintable to false; every other entry keeps the default true.
     */
    data class Wallpaper(
        val id: String,
        val nameAr: String,
        val kind: WallpaperKind,
        val tile: String? = null,
        val gradientFrom: Long? = null,
        val gradientTo: Long? = null,
        val tintable: Boolean = true
    )

    /**
     * color is a 32-bit ARGB value in a Long; every entry below has alpha byte 0xFF.
     */
    data class Accent(val id: String, val nameAr: String, val color: Long)

    /**
     * resName is null only for the system entry. resNameBold is set only for tajawal and stays
     * null elsewhere, and arabic is false only for poppins.
     */
    data class FontChoice(
        val id: String,
        val nameAr: String,
        val resName: String?,
        val arabic: Boolean,
        val license: String,
        val resNameBold: String? = null
    )
    /**
     * Id of the first fonts entry, which font() returns on a miss. It is declared above fonts and
     * themes, so it is already initialized when they are built and when darkTheme and lightTheme
     * use it as a default.
     */
    val FONT_SYSTEM = "system"

    val fonts: List<FontChoice> = listOf(
        FontChoice(FONT_SYSTEM, "خط النظام", null, true, "-"),
        FontChoice("cairo",      "القاهرة",            "font_cairo", true, "OFL-1.1"),
        FontChoice("tajawal",    "تجوّل",              "font_tajawal", true, "OFL-1.1", resNameBold = "font_tajawal_bold"),
        FontChoice("almarai",    "المراعي",            "font_almarai", true, "OFL-1.1"),
        FontChoice("changa",     "تشانجا",             "font_changa", true, "OFL-1.1"),
        FontChoice("readexpro",  "ريدكس برو",          "font_readexpro", true, "OFL-1.1"),
        FontChoice("plexarabic", "آي بي إم بلكس",      "font_plexarabic", true, "OFL-1.1"),
        FontChoice("markazi",    "مركزي (نسخ)",        "font_markazi", true, "OFL-1.1"),
        FontChoice("amiri",      "أميري (نسخ كلاسيكي)", "font_amiri", true, "OFL-1.1"),
        FontChoice("reemkufi",   "ريم كوفي",           "font_reemkufi", true, "OFL-1.1"),
        FontChoice("ruqaa",      "رقعة (زخرفي)",       "font_ruqaa", true, "OFL-1.1"),
        FontChoice("poppins",    "بوبينز (إنجليزي)",   "font_poppins", false, "OFL-1.1")
    )
    /**
     * Linear search by id. An unknown id yields the first entry instead of null, so a caller
     * cannot tell a miss from choosing the system font.
     */
    fun font(id: String): FontChoice = fonts.firstOrNull { it.id == id } ?: fonts.first()

    /**
     * The first entry must stay WP_CLASSIC, because wallpaper() falls back to the first element.
     */
    val wallpapers: List<Wallpaper> = listOf(
        Wallpaper(WP_CLASSIC, "الحالية (الافتراضية)", WallpaperKind.CLASSIC),
        Wallpaper(WP_NONE, "بدون نقشة", WallpaperKind.SOLID),
        Wallpaper("pharaonic", "فرعوني كثيف", WallpaperKind.TILE, "wp_tile_pharaonic"),
        Wallpaper("hieroglyph", "هيروغليفية", WallpaperKind.TILE, "wp_tile_hieroglyph"),
        Wallpaper("lotus", "لوتس", WallpaperKind.TILE, "wp_tile_lotus"),
        Wallpaper("ankh", "مفتاح الحياة", WallpaperKind.TILE, "wp_tile_ankh"),
        Wallpaper("stars8", "نجوم ثمانية", WallpaperKind.TILE, "wp_tile_stars8"),
        Wallpaper("islamic", "هندسي إسلامي", WallpaperKind.TILE, "wp_tile_islamic"),
        Wallpaper("dots", "نقاط", WallpaperKind.TILE, "wp_tile_dots"),
        Wallpaper("grid", "شبكة رفيعة", WallpaperKind.TILE, "wp_tile_grid"),
        Wallpaper("waves", "أمواج النيل", WallpaperKind.TILE, "wp_tile_waves"),
        Wallpaper("papyrus", "بردي", WallpaperKind.TEXTURE, "wp_tex_papyrus", tintable = false),
        Wallpaper("sandstone", "حجر رملي", WallpaperKind.TEXTURE, "wp_tex_sandstone", tintable = false),
        Wallpaper("linen", "كتان", WallpaperKind.TEXTURE, "wp_tex_linen", tintable = false),
        Wallpaper("grad_nile", "تدرج نيل الليل", WallpaperKind.GRADIENT, gradientFrom = 0xFF04101EL, gradientTo = 0xFF0A2740L),
        Wallpaper("grad_dusk", "تدرج الغسق", WallpaperKind.GRADIENT, gradientFrom = 0xFF1A1030L, gradientTo = 0xFF3A1A3EL),
        Wallpaper("grad_ember", "تدرج الجمر", WallpaperKind.GRADIENT, gradientFrom = 0xFF200B06L, gradientTo = 0xFF4A1E0CL),
        Wallpaper("grad_forest", "تدرج الغابة", WallpaperKind.GRADIENT, gradientFrom = 0xFF06140CL, gradientTo = 0xFF0E2E1EL),
        Wallpaper("grad_ocean", "تدرج المحيط", WallpaperKind.GRADIENT, gradientFrom = 0xFF02141CL, gradientTo = 0xFF07384AL),
        Wallpaper("grad_royal", "تدرج ملكي", WallpaperKind.GRADIENT, gradientFrom = 0xFF120A24L, gradientTo = 0xFF2A1452L),
        Wallpaper("grad_sky", "تدرج سماء النهار", WallpaperKind.GRADIENT, gradientFrom = 0xFFDCE9F5L, gradientTo = 0xFFB9D2EAL),
        Wallpaper("grad_mint", "تدرج النعناع", WallpaperKind.GRADIENT, gradientFrom = 0xFFDDF3EAL, gradientTo = 0xFFBEE7D6L)
    )
    /**
     * Same lookup rule as font(): an id not in wallpapers, including a typo in a theme's
     * wallpaperId, resolves to the classic entry.
     */
    fun wallpaper(id: String): Wallpaper = wallpapers.firstOrNull { it.id == id } ?: wallpapers.first()

    /**
     * Each entry keeps an id, a label and an opaque ARGB color whose alpha byte is 0xFF.
     */
    val accents: List<Accent> = listOf(
        Accent("blue", "أزرق", 0xFF2563EBL),
        Accent("sky", "سماوي", 0xFF0369A1L),
        Accent("teal", "تركوازي", 0xFF0F766EL),
        Accent("green", "أخضر", 0xFF15803DL),
        Accent("olive", "زيتوني", 0xFF4D7C0FL),
        Accent("amber", "كهرماني", 0xFFB45309L),
        Accent("orange", "برتقالي", 0xFFC2410CL),
        Accent("red", "أحمر", 0xFFDC2626L),
        Accent("rose", "وردي", 0xFFDB2777L),
        Accent("violet", "بنفسجي", 0xFF7C3AEDL),
        Accent("indigo", "نيلي", 0xFF4F46E5L),
        Accent("gold", "ذهبي", 0xFF9A6A0AL),
    )

    /**
     * Every field is an ARGB color in a Long. darkTheme and lightTheme take bg, field, accent,
     * text and textDim as given, and may also take divider and bubbleThem. They derive the rest
     * from the normalized primary and card, while LEGACY_DARK and LEGACY_LIGHT spell out every
     * value.
     */
    data class Palette(
        val bg: Long,
        val card: Long,
        val field: Long,
        val primary: Long,
        val primaryLight: Long,
        val primaryDark: Long,
        val accent: Long,
        val text: Long,
        val textDim: Long,
        val divider: Long,
        val bubbleMeStart: Long,
        val bubbleMeEnd: Long,
        val bubbleMeStroke: Long,
        val bubbleThem: Long,
        val bubbleThemStroke: Long,
        val glass: Long,
        val glassStroke: Long,
        val tickRead: Long,
        val logoBg: Long
    )

    /**
     * In the themes built below, wallpaperOpacity stays within 0..255: 0 with "none" and 255 with
     * the gradient wallpapers. glassTransparency and bubbleCornerDp are passed through unchanged.
     */
    data class Theme(
        val id: String,
        val nameAr: String,
        val family: String,
        val dark: Boolean,
        val palette: Palette,
        val wallpaperId: String,
        val wallpaperOpacity: Int,
        val glassTransparency: Int,
        val fontId: String,
        val bubbleCornerDp: Int
    )

    /**
     * Blends each RGB channel linearly from c toward t by fraction f. The result always has alpha
     * 0xFF, so both inputs' alpha is dropped. With f in 0..1 each channel stays in 0..255.
     * Channels are truncated, so mix(0xFF000000, 0xFFFFFFFF, 0.5) gives 127.5 per channel, which
     * becomes 0xFF7F7F7F.
     */
    private fun mix(c: Long, t: Long, f: Double): Long {
        val r = ((c shr 16) and 0xFF) * (1 - f) + ((t shr 16) and 0xFF) * f
        val g = ((c shr 8) and 0xFF) * (1 - f) + ((t shr 8) and 0xFF) * f
        val b = (c and 0xFF) * (1 - f) + (t and 0xFF) * f
        return 0xFF000000L or (r.toLong() shl 16) or (g.toLong() shl 8) or b.toLong()
    }
    /**
     * These blend toward opaque white or black. darken(c, 0.05) scales each channel by 0.95, so a
     * channel of 200 becomes 190.
     */
    private fun lighten(c: Long, f: Double = 0.18) = mix(c, 0xFFFFFFFFL, f)
    private fun darken(c: Long, f: Double = 0.18) = mix(c, 0xFF000000L, f)
    /**
     * Replaces only the top byte, with a expected in 0..255. For example, withAlpha(0xFF2563EB,
     * 0xA6) gives 0xA62563EB.
     */
    private fun withAlpha(c: Long, a: Int) = (c and 0x00FFFFFFL) or (a.toLong() shl 24)

    /**
     * Converts one 0..255 channel to linear light with the sRGB transfer curve. It is a straight
     * segment up to 0.03928 and a 2.4 power above that, so 0 maps to 0.0 and 255 to 1.0.
     */
    private fun channelLuminance(c: Long): Double {
        val v = c / 255.0
        return if (v <= 0.03928) v / 12.92 else Math.pow((v + 0.055) / 1.055, 2.4)
    }
    /**
     * Relative luminance of the RGB bytes, weighted toward green. The alpha byte is ignored, so a
     * translucent color is measured as if it were opaque. White gives 1.0 and black 0.0.
     */
    fun luminance(argb: Long): Double =
        0.2126 * channelLuminance((argb shr 16) and 0xFF) +
            0.7152 * channelLuminance((argb shr 8) and 0xFF) +
            0.0722 * channelLuminance(argb and 0xFF)

    /**
     * Contrast ratio from 1, for equal luminance, up to 21, for white against black (1.05 / 0.05).
     * Argument order does not matter, because the brighter luminance always goes on top.
     */
    fun contrast(a: Long, b: Long): Double {
        val la = luminance(a); val lb = luminance(b)
        val hi = maxOf(la, lb); val lo = minOf(la, lb)
        return (hi + 0.05) / (lo + 0.05)
    }

    // Darkens the primary color step by step until white text on it reaches a contrast of 4.6.
    private fun normPrimary(primary: Long): Long {
        var c = primary
        var i = 0
        // The loop stops after at most 14 steps, which leaves each channel at roughly 0.95^14 ≈
        // 0.49 of its start, so a very bright input can still end below 4.6. An input that already
        // passes is returned as is, including its alpha. For example, 0xFF2563EB has luminance
        // about 0.153 and contrast about 5.2 with white, so it is kept.
        while (contrast(0xFFFFFFFFL, c) < 4.6 && i < 14) { c = darken(c, 0.05); i++ }
        return c
    }
    // Moves the card color towards the background until the text on it reaches a contrast of 4.6.
    private fun normCard(card: Long, text: Long, bg: Long): Long {
        var c = card
        var i = 0
        // Each step moves the card 8% of the remaining way toward bg. After the 14-step cap, about
        // 0.92^14 ≈ 31% of the original card-to-bg difference is left. If bg itself fails against
        // text, the loop simply runs out and returns the last blend. A card that already passes is
        // returned unchanged.
        while (contrast(text, c) < 4.6 && i < 14) { c = mix(c, bg, 0.08); i++ }
        return c
    }
    /**
     * Uses the same darkening loop as normPrimary, but first forces alpha to 0xFF. The result is
     * therefore always opaque, even for an input that already reads well, whereas normPrimary
     * returns a passing input with its alpha intact.
     */
    fun whiteReadable(c: Long): Long {
        var l = (c and 0x00FFFFFFL) or 0xFF000000L
        var i = 0
        while (contrast(0xFFFFFFFFL, l) < 4.6 && i < 14) { l = darken(l, 0.05); i++ }
        return l
    }

    /**
     * Builds a dark Theme. Primary and card are normalized first, and every derived palette color
     * is computed from those results rather than the raw inputs, so changing the contrast loops
     * also shifts the bubbles, ticks, divider and logo background. A null divider or bubbleThem
     * means the value is derived. A value that is passed is used as given, with no contrast check.
     */
    private fun darkTheme(
        id: String, name: String, family: String,
        bg: Long, card: Long, field: Long, primary: Long, accent: Long,
        wallpaper: String, wpOpacity: Int, glassTransparency: Int = 8,
        bubbleThem: Long? = null, text: Long = 0xFFF1F5F9L, textDim: Long = 0xFF94A3B8L,
        font: String = FONT_SYSTEM, bubbleCornerDp: Int = 18,
        divider: Long? = null
    ): Theme {
        val p = normPrimary(primary)
        // The card is measured against the text actually passed, so a theme that overrides text
        // also changes how far its card is pulled toward bg.
        val c = normCard(card, text, bg)
        // Outgoing bubbles are translucent, with alpha 0xA6 at the start and 0x8F at the end. The
        // default divider sits 12% of the way from the normalized card to the text.
        val pal = Palette(
            bg = bg, card = c, field = field,
            primary = p, primaryLight = lighten(p), primaryDark = darken(p), accent = accent,
            text = text, textDim = textDim,
            divider = divider ?: mix(c, text, 0.12),
            bubbleMeStart = withAlpha(lighten(p, 0.06), 0xA6),
            bubbleMeEnd = withAlpha(darken(p, 0.10), 0x8F),
            bubbleMeStroke = withAlpha(lighten(p, 0.45), 0x70),
            bubbleThem = bubbleThem ?: withAlpha(c, 0x94),
            bubbleThemStroke = withAlpha(lighten(p, 0.5), 0x4D),
            glass = withAlpha(mix(bg, 0xFFFFFFFFL, 0.06), 0xF2),
            glassStroke = 0x2EFFFFFFL,
            tickRead = lighten(p, 0.25),
            logoBg = darken(bg, 0.25)
        )
        // The fifth argument is dark = true. The wallpaper, opacity, glass, font and corner values
        // are passed through unchanged.
        return Theme(id, name, family, true, pal, wallpaper, wpOpacity, glassTransparency, font, bubbleCornerDp)
    }

    /**
     * Follows the same pipeline as darkTheme, with light defaults. The divider is a fixed color
     * and is never derived, and outgoing bubbles are fully opaque. Glass is bg blended halfway to
     * white, tickRead is the normalized primary itself, and logoBg is the normalized card.
     */
    private fun lightTheme(
        id: String, name: String, family: String,
        bg: Long, card: Long, field: Long, primary: Long, accent: Long,
        wallpaper: String, wpOpacity: Int, glassTransparency: Int = 6,
        bubbleThem: Long? = null, text: Long = 0xFF0F172AL, textDim: Long = 0xFF64748BL,
        font: String = FONT_SYSTEM, bubbleCornerDp: Int = 18,
        divider: Long = 0xFFD8DEE9L
    ): Theme {
        val p = normPrimary(primary)
        // With the default text 0xFF0F172A, a white card already has a contrast of about 17.9, so
        // normCard returns it unchanged.
        val c = normCard(card, text, bg)
        val pal = Palette(
            bg = bg, card = c, field = field,
            primary = p, primaryLight = lighten(p), primaryDark = darken(p), accent = accent,
            text = text, textDim = textDim, divider = divider,
            bubbleMeStart = withAlpha(lighten(p, 0.06), 0xFF),
            bubbleMeEnd = withAlpha(darken(p, 0.08), 0xFF),
            bubbleMeStroke = withAlpha(lighten(p, 0.45), 0x70),
            bubbleThem = bubbleThem ?: withAlpha(c, 0xE6),
            bubbleThemStroke = withAlpha(darken(p, 0.10), 0x33),
            glass = withAlpha(mix(bg, 0xFFFFFFFFL, 0.5), 0xF2),
            glassStroke = 0x14000000L,
            tickRead = p,
            logoBg = c
        )
        // The fifth argument is dark = false here.
        return Theme(id, name, family, false, pal, wallpaper, wpOpacity, glassTransparency, font, bubbleCornerDp)
    }

    /**
     * Fixed palette for CLASSIC_DARK. It is used as is, without normPrimary or normCard, so its
     * colors do not move when the contrast helpers change.
     */
    private val LEGACY_DARK = Palette(
        bg = 0xFF10243DL, card = 0xFF16202FL, field = 0xFF0F172AL,
        primary = 0xFF2563EBL, primaryLight = 0xFF3B82F6L, primaryDark = 0xFF1D4ED8L, accent = 0xFF7C3AEDL,
        text = 0xFFF1F5F9L, textDim = 0xFF94A3B8L, divider = 0xFF1E293BL,
        bubbleMeStart = 0xA62663BAL, bubbleMeEnd = 0x8F214B95L, bubbleMeStroke = 0x70B9D8FFL,
        bubbleThem = 0x9416202FL, bubbleThemStroke = 0x4DB6D7FFL,
        glass = 0xF2121B29L, glassStroke = 0x2EFFFFFFL,
        tickRead = 0xFF60A5FAL, logoBg = 0xFF0B1220L
    )
    /**
     * copy keeps every field not listed here from LEGACY_DARK. Both classic themes therefore share
     * primary, primaryLight, primaryDark, accent, bubbleMeStroke and tickRead.
     */
    private val LEGACY_LIGHT = LEGACY_DARK.copy(
        bg = 0xFFF5F7FBL, card = 0xFFFFFFFFL, field = 0xFFE8EDF5L,
        text = 0xFF0F172AL, textDim = 0xFF64748BL, divider = 0xFFD8DEE9L,
        bubbleMeStart = 0xFF2663BAL, bubbleMeEnd = 0xFF214B95L,
        bubbleThem = 0xE6FFFFFFL, bubbleThemStroke = 0x4D64748BL,
        glass = 0xFAF5F7FBL, glassStroke = 0xFFD8DEE9L,
        logoBg = 0xFFFFFFFFL
    )

    /**
     * Built eagerly in declaration order. LEGACY_DARK, LEGACY_LIGHT and FONT_SYSTEM must stay
     * declared above this line; if they were moved below it, they would still be null while
     * buildThemes runs.
     */
    val themes: List<Theme> = buildThemes()
    /**
     * Filled on the first theme() call. associateBy keeps the last theme for a repeated id, so
     * every id in buildThemes must be unique for each entry to be reachable.
     */
    private val byId by lazy { themes.associateBy { it.id } }
    /**
     * An unknown id falls back to CLASSIC_DARK. getValue could throw only if that id were absent,
     * and the first add in buildThemes provides it.
     */
    fun theme(id: String): Theme = byId[id] ?: byId.getValue(CLASSIC_DARK)

    /**
     * Entries are added in list order. After the family, the positional arguments are bg, card,
     * field, primary, accent, wallpaper id, wallpaper opacity and glass transparency. Wallpaper
     * ids are plain strings, and wallpaper() maps any id not in wallpapers to the classic
     * wallpaper.
     */
    private fun buildThemes(): List<Theme> = buildList<Theme> {
        // The two classic themes are built directly from the fixed palettes, skipping darkTheme
        // and lightTheme, so they get no contrast adjustment.
        add(Theme(CLASSIC_DARK, "الكلاسيكي الداكن (الحالي)", "classic", true, LEGACY_DARK,
            "classic", 255, 8, FONT_SYSTEM, 18))
        add(Theme(CLASSIC_LIGHT, "الكلاسيكي الفاتح", "classic", false, LEGACY_LIGHT,
            "classic", 255, 6, FONT_SYSTEM, 18))
        // This primary, 0xFF2563EB, has a contrast of about 5.2 with white, so normPrimary keeps
        // it as given.
        add(darkTheme("midnight_blue", "أزرق منتصف الليل", "midnight",
            0xFF05070BL, 0xFF0B1017L, 0xFF0D1420L, 0xFF2563EBL, 0xFF60A5FAL, "pharaonic", 20, 18))
        add(darkTheme("midnight_sky", "سماء الليل", "midnight",
            0xFF060810L, 0xFF0C1220L, 0xFF101A2CL, 0xFF0284C7L, 0xFF7DD3FCL, "pharaonic", 20, 18))
        add(darkTheme("midnight_teal", "تركواز الليل", "midnight",
            0xFF050908L, 0xFF0B1514L, 0xFF0E1C1AL, 0xFF0D9488L, 0xFF5EEAD4L, "waves", 24, 18))
        add(darkTheme("midnight_emerald", "زمرد الليل", "midnight",
            0xFF050905L, 0xFF0C1510L, 0xFF101E15L, 0xFF059669L, 0xFF6EE7B7L, "dots", 22, 18))
        add(darkTheme("midnight_indigo", "نيلي الليل", "midnight",
            0xFF07070FL, 0xFF0E0E1CL, 0xFF141428L, 0xFF4F46E5L, 0xFFA5B4FCL, "stars8", 22, 18))
        // This group uses a pure black bg, wallpaper "none" at opacity 0 and glass transparency
        // 25. Card 0xFF0A0A0A is far darker than the default text, so normCard leaves it
        // unchanged.
        add(darkTheme("amoled_blue", "أسود نقي أزرق", "amoled",
            0xFF000000L, 0xFF0A0A0AL, 0xFF101010L, 0xFF2563EBL, 0xFF60A5FAL, "none", 0, 25))
        add(darkTheme("amoled_green", "أسود نقي أخضر", "amoled",
            0xFF000000L, 0xFF0A0A0AL, 0xFF101010L, 0xFF16A34AL, 0xFF4ADE80L, "none", 0, 25))
        add(darkTheme("amoled_red", "أسود نقي أحمر", "amoled",
            0xFF000000L, 0xFF0A0A0AL, 0xFF101010L, 0xFFDC2626L, 0xFFF87171L, "none", 0, 25))
        add(darkTheme("amoled_amber", "أسود نقي كهرماني", "amoled",
            0xFF000000L, 0xFF0A0A0AL, 0xFF101010L, 0xFFD97706L, 0xFFFBBF24L, "none", 0, 25))
        add(darkTheme("amoled_violet", "أسود نقي بنفسجي", "amoled",
            0xFF000000L, 0xFF0A0A0AL, 0xFF101010L, 0xFF7C3AEDL, 0xFFC4B5FDL, "none", 0, 25))
        // Passing bubbleThem replaces the derived translucent card color without any contrast
        // check. The text override feeds normCard, so the card is measured against this text
        // rather than the default.
        add(darkTheme("pharaoh_gold", "ذهب الفراعنة", "pharaonic",
            0xFF0B0803L, 0xFF171106L, 0xFF1E1608L, 0xFFB45309L, 0xFFE8C050L, "pharaonic", 30, 12,
            bubbleThem = 0x943D2E0BL, text = 0xFFF7EBD0L, textDim = 0xFFB89B62L))
        add(darkTheme("pharaoh_lapis", "لازورد", "pharaonic",
            0xFF04060FL, 0xFF0B1024L, 0xFF101638L, 0xFF2A4BD7L, 0xFF6C8CFFL, "hieroglyph", 28, 12))
        add(darkTheme("pharaoh_turquoise", "فيروز مصري", "pharaonic",
            0xFF030B0CL, 0xFF08171AL, 0xFF0C2226L, 0xFF0891B2L, 0xFF4FD1E0L, "lotus", 28, 12))
        add(darkTheme("nile_night", "ليل النيل", "pharaonic",
            0xFF04101EL, 0xFF0A2036L, 0xFF0E2A46L, 0xFF0284C7L, 0xFF58C1FFL, "waves", 28, 12))
        // This theme uses a TEXTURE wallpaper at opacity 60 and its own text colors, which
        // normCard uses when checking the card.
        add(darkTheme("sphinx_sand", "رمال أبو الهول", "pharaonic",
            0xFF120D05L, 0xFF1F180AL, 0xFF2A2110L, 0xFFB07A1EL, 0xFFE3B45EL, "sandstone", 60, 12,
            text = 0xFFF5EBD7L, textDim = 0xFFBCA87EL))
        add(darkTheme("papyrus_ink", "حبر البردي", "pharaonic",
            0xFF141007L, 0xFF221B0EL, 0xFF2C2414L, 0xFFB8892EL, 0xFFD9AE5FL, "papyrus", 70, 12,
            text = 0xFFF5EBD7L, textDim = 0xFFB8A888L))
        add(darkTheme("glass_frost", "زجاج صقيعي", "glass",
            0xFF0A0E14L, 0xFF101724L, 0xFF152030L, 0xFF3B82F6L, 0xFF8FBFFFL, "pharaonic", 16, 42))
        add(darkTheme("glass_mist", "ضباب زجاجي", "glass",
            0xFF0C1010L, 0xFF131B1BL, 0xFF182624L, 0xFF0D9488L, 0xFF8FE3D6L, "dots", 16, 42))
        add(darkTheme("glass_aurora", "شفق زجاجي", "glass",
            0xFF0B0B16L, 0xFF141423L, 0xFF1B1B30L, 0xFF7C6FF0L, 0xFFBDB4FFL, "stars8", 16, 42))
        add(darkTheme("glass_rose", "وردي زجاجي", "glass",
            0xFF120A0EL, 0xFF1C1016L, 0xFF261419L, 0xFFDB2777L, 0xFFF79FBDL, "lotus", 16, 42))
        add(darkTheme("forest", "غابة", "nature",
            0xFF06140CL, 0xFF0C1F15L, 0xFF10291BL, 0xFF16A34AL, 0xFF5EC97BL, "dots", 22, 12))
        add(darkTheme("olive", "زيتوني", "nature",
            0xFF0E0F06L, 0xFF1A1C0CL, 0xFF242812L, 0xFF4D7C0FL, 0xFFC2D470L, "dots", 22, 12))
        // Primary 0xFFEA580C has luminance about 0.245, giving a contrast of about 3.56 with
        // white. White-text contrast of 4.6 needs luminance near 0.178 or less, so normPrimary
        // applies a few 5% darkening steps before the palette is derived.
        add(darkTheme("desert_dusk", "غسق الصحراء", "nature",
            0xFF170C06L, 0xFF26150AL, 0xFF321D0FL, 0xFFEA580CL, 0xFFF09C61L, "grad_ember", 255, 12))
        add(darkTheme("ocean_deep", "أعماق المحيط", "nature",
            0xFF02141CL, 0xFF062431L, 0xFF0A3040L, 0xFF0891B2L, 0xFF46C8DCL, "grad_ocean", 255, 12))
        add(darkTheme("lagoon", "بحيرة", "nature",
            0xFF03171AL, 0xFF0A282CL, 0xFF0F363BL, 0xFF0E94AEL, 0xFF63DAEEL, "waves", 26, 12))
        add(darkTheme("sunset_ember", "غروب", "nature",
            0xFF18080AL, 0xFF281012L, 0xFF351617L, 0xFFF0644FL, 0xFFFF8A70L, "grad_ember", 255, 12))
        add(darkTheme("lavender_night", "لافندر الليل", "nature",
            0xFF0E0A18L, 0xFF191329L, 0xFF221A3AL, 0xFF8B5CF6L, 0xFFCFB2FFL, "grad_royal", 255, 12))
        add(darkTheme("rosewood", "خشب الورد", "nature",
            0xFF160A0CL, 0xFF241014L, 0xFF30151AL, 0xFFE11D48L, 0xFFFB7185L, "grad_dusk", 255, 12))
        // This group passes glass transparency 10 and an explicit bubbleThem that keeps alpha
        // 0x94, the same alpha darkTheme would use when deriving it.
        add(darkTheme("chat_green", "أخضر كلاسيكي", "familiar",
            0xFF0B141AL, 0xFF1F2C34L, 0xFF182229L, 0xFF00A884L, 0xFF25D366L, "dots", 18, 10,
            bubbleThem = 0x941F2C34L, text = 0xFFE9EDEFL, textDim = 0xFF8696A0L))
        add(darkTheme("sky_messenger", "أزرق السماء", "familiar",
            0xFF0E1621L, 0xFF17212BL, 0xFF1C2937L, 0xFF5288C1L, 0xFF6FA8DCL, "none", 0, 10,
            bubbleThem = 0x9417212BL, text = 0xFFF1F5F9L, textDim = 0xFF7F8B99L))
        add(darkTheme("deep_blue_chat", "دردشة زرقاء عميقة", "familiar",
            0xFF0A0F1EL, 0xFF111832L, 0xFF182142L, 0xFF3A6FD8L, 0xFF6B94E8L, "pharaonic", 18, 12))
        add(darkTheme("violet_chat", "دردشة بنفسجية", "familiar",
            0xFF120B1EL, 0xFF1B1230L, 0xFF251842L, 0xFF8A5CF6L, 0xFFA985FFL, "stars8", 18, 12))
        // This call omits glassTransparency, so lightTheme's default of 6 applies, while the other
        // light themes pass 8.
        add(lightTheme("day_clean", "نهار صافي", "light",
            0xFFF4F6F9L, 0xFFFFFFFFL, 0xFFE8EDF5L, 0xFF2563EBL, 0xFF7C3AEDL, "none", 0))
        add(lightTheme("day_sky", "سماء النهار", "light",
            0xFFEAF2FAL, 0xFFFFFFFFL, 0xFFE0EAF5L, 0xFF0369A1L, 0xFF0284C7L, "grad_sky", 255, 8))
        add(lightTheme("day_mint", "نعناع النهار", "light",
            0xFFEBF7F1L, 0xFFFFFFFFL, 0xFFDFF0E8L, 0xFF047857L, 0xFF10B981L, "grad_mint", 255, 8))
        // The custom text overrides the default, so normCard checks the white card against this
        // text. The divider still falls back to lightTheme's fixed default.
        add(lightTheme("day_sand", "رمال النهار", "light",
            0xFFF7F1E4L, 0xFFFFFFFFL, 0xFFF0E7D2L, 0xFFB45309L, 0xFFCFA050L, "papyrus", 90, 8,
            text = 0xFF3A2E12L, textDim = 0xFF8A7648L))
        add(lightTheme("day_rose", "وردة النهار", "light",
            0xFFFAF0F2L, 0xFFFFFFFFL, 0xFFF5E4E8L, 0xFFDB2777L, 0xFFE87A98L, "none", 0, 8))
        // The paper theme pairs the linen TEXTURE wallpaper at opacity 80 with a grey primary,
        // which normPrimary darkens only if white text on it falls below 4.6.
        add(lightTheme("paper", "ورق", "light",
            0xFFFBFAF7L, 0xFFFFFFFFL, 0xFFF1EFE9L, 0xFF4A5568L, 0xFF718096L, "linen", 80, 8))
        add(lightTheme("ice", "جليدي", "light",
            0xFFEFF6FCL, 0xFFFFFFFFL, 0xFFE3EDF7L, 0xFF0369A1L, 0xFF38BDF8L, "grid", 26, 8))
        add(lightTheme("coffee_light", "قهوة النهار", "light",
            0xFFF6F0E8L, 0xFFFFFFFFL, 0xFFEFE5D8L, 0xFF92400EL, 0xFFB87A4BL, "linen", 80, 8,
            text = 0xFF2E2013L, textDim = 0xFF7A6752L))
        // This group passes higher glass transparency values (14 to 20) and mostly uses gradient
        // or tile wallpapers.
        add(darkTheme("nebula", "سديم", "vivid",
            0xFF0B0618L, 0xFF160C2CL, 0xFF1E1239L, 0xFFA855F7L, 0xFFDD8FFFL, "grad_royal", 255, 20))
        add(darkTheme("twilight", "شفق", "vivid",
            0xFF10061AL, 0xFF1E0C30L, 0xFF281040L, 0xFFEC4899L, 0xFFFF97CBL, "grad_dusk", 255, 20))
        add(darkTheme("crimson_night", "ليل قرمزي", "vivid",
            0xFF140507L, 0xFF260A0EL, 0xFF330F14L, 0xFFE63946L, 0xFFF1646FL, "pharaonic", 18, 14))
        add(darkTheme("royal_purple", "بنفسجي ملكي", "vivid",
            0xFF0E0618L, 0xFF1B0D2EL, 0xFF241240L, 0xFF7C3AEDL, 0xFFA06BFFL, "grad_royal", 255, 16))
        // The text overrides here also change the default divider, which darkTheme derives by
        // blending card toward text.
        add(darkTheme("mocha", "موكا", "vivid",
            0xFF120B07L, 0xFF20140CL, 0xFF2A1B11L, 0xFFB87A4BL, 0xFFD69A6CL, "linen", 60, 12,
            text = 0xFFF3E8DCL, textDim = 0xFFB9A48EL))
        add(darkTheme("graphite", "جرافيت", "vivid",
            0xFF0D0E10L, 0xFF17191CL, 0xFF1F2226L, 0xFF64748BL, 0xFFC0C7CEL, "grid", 22, 10))
        add(darkTheme("solar_dark", "شمسي داكن", "vivid",
            0xFF140C04L, 0xFF241606L, 0xFF301E0AL, 0xFFD97706L, 0xFFFCD34DL, "ankh", 24, 14,
            text = 0xFFFBF3E0L, textDim = 0xFFC9B284L))
        add(darkTheme("emerald_city", "مدينة الزمرد", "vivid",
            0xFF04140EL, 0xFF0A2418L, 0xFF0F3020L, 0xFF0E9F6EL, 0xFF6EE7B7L, "islamic", 24, 14))
        add(darkTheme("steel_blue", "أزرق فولاذي", "vivid",
            0xFF0A0E14L, 0xFF141B24L, 0xFF1B2430L, 0xFF3E7CB1L, 0xFF9CC3E5L, "grid", 22, 12))
        // This is the last entry, so it ends up at the final index of themes.
        add(darkTheme("blush_night", "مساء وردي", "vivid",
            0xFF160810L, 0xFF260F1AL, 0xFF331524L, 0xFFDB2777L, 0xFFFBC1DCL, "lotus", 20, 16))
    }
}
