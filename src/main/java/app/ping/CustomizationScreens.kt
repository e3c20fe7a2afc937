/*
 * Builds the theme customization screens in code, with no layout files, and saves every choice
 * through ThemeStore. home lays out a live preview, the auto-mode switch, the theme grid and
 * navigation rows; each row calls showSub, which replaces the home content with one sub-screen
 * (wallpapers, fonts, accents or details) built by subScroll. Each screen reads
 * ThemeStore.resolved and config once, when it is built, so a tap writes with ThemeStore.update
 * and then calls onChanged. The caller is left to rebuild the views so that they show the new
 * values. The dp, txt, cardBg and slider helpers are shared by all screens.
 */
package app.ping

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import kotlin.math.roundToInt

/** شاشات تخصيص الشكل: الصفحة الرئيسية + خلفيات + الخطوط + اللون + التفاصيل.
 *  كل تغيير يُحفظ عبر [ThemeStore]. */
object CustomizationScreens {

    /**
     * Converts density-independent pixels to pixels and truncates the result, so 4 dp at density
     * 2.625 gives 10.5, which becomes 10 px.
     */
    internal fun dp(ctx: Context, v: Int) =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), ctx.resources.displayMetrics).toInt()

    /**
     * Makes a TextView with the given text, size in sp and color; bold keeps the current typeface
     * and only adds the bold style.
     */
    internal fun Context.txt(t: String, size: Float, color: Int, bold: Boolean = false) = TextView(this).apply {
        text = t; textSize = size; setTextColor(color); if (bold) setTypeface(typeface, Typeface.BOLD)
    }

    /** الصفحة الرئيسية للتخصيص: معاينة حيّة + أقسام فرعية. */
    fun home(ctx: Context, onBack: () -> Unit, onChanged: () -> Unit): View {
        // The resolved theme is read once here, so any color or background chosen below stays
        // fixed until home is called again.
        val cur = ThemeStore.resolved(ctx); val p = cur.palette
        val root = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL; layoutDirection = View.LAYOUT_DIRECTION_RTL
            background = WallpaperPainter.build(ctx, cur)
        }
        // The title works as the back control: tapping it calls onBack.
        root.addView(ctx.txt("→ المظهر والتخصيص", 24f, p.text.toInt(), true).apply {
            setPadding(dp(ctx, 20), dp(ctx, 18), dp(ctx, 20), dp(ctx, 8)); setOnClickListener { onBack() }
        })
        val scroll = ScrollView(ctx)
        val col = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(ctx, 14), dp(ctx, 6), dp(ctx, 14), dp(ctx, 24)) }
        // A height of 0 with weight 1 makes the scroll view take all the height left under the
        // title.
        scroll.addView(col); root.addView(scroll, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        col.addView(preview(ctx, cur))
        col.addView(autoRow(ctx, cur, onChanged))
        col.addView(sectionLabel(ctx, "الثيمات (${ThemeCatalog.themes.size})", p))
        col.addView(themeGrid(ctx, cur, onChanged))
        // Each navigation row swaps the whole content of root for one sub-screen; the lambda
        // defers building that screen until the row is tapped.
        col.addView(navRow(ctx, p, "الخلفيات (${ThemeCatalog.wallpapers.size})") {
            showSub(ctx, root, { wallpapers(ctx, onChanged) }, onChanged)
        })
        col.addView(navRow(ctx, p, "الخط وحجم الكتابة (${ThemeCatalog.fonts.size} خط)") {
            showSub(ctx, root, { fonts(ctx, onChanged) }, onChanged)
        })
        col.addView(navRow(ctx, p, "اللون المميز (${ThemeCatalog.accents.size})") {
            showSub(ctx, root, { accents(ctx, onChanged) }, onChanged)
        })
        col.addView(navRow(ctx, p, "تفاصيل الشكل (فقاعات وشفافية)") {
            showSub(ctx, root, { details(ctx, onChanged) }, onChanged)
        })
        col.addView(ctx.txt("الخطوط المضمنة مجانية برخصة OFL", 12f, p.textDim.toInt()).apply {
            setPadding(dp(ctx, 8), dp(ctx, 14), dp(ctx, 8), dp(ctx, 4))
        })
        return root
    }

    /** يفتح شاشة فرعية مكان محتوى العنصر الرئيسي (مع زر رجوع يستدعي onChanged). */
    internal fun showSub(ctx: Context, outer: LinearLayout, content: () -> View, onChanged: () -> Unit) {
        // Clearing outer first leaves it holding only the new sub-screen, and the previous views
        // are not kept. The back label calls onChanged, so the caller must rebuild to return to
        // the previous screen.
        outer.removeAllViews()
        val col = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL; layoutDirection = View.LAYOUT_DIRECTION_RTL
            // The wallpaper is built again from a new resolve so that the sub-screen matches the
            // settings as saved right now.
            background = WallpaperPainter.build(ctx, ThemeStore.resolved(ctx))
        }
        col.addView(ctx.txt("→ رجوع", 20f, ThemeStore.resolved(ctx).palette.primary.toInt(), true).apply {
            setPadding(dp(ctx, 20), dp(ctx, 18), dp(ctx, 20), dp(ctx, 8)); setOnClickListener { onChanged() }
        })
        // Weight 1 with height 0 lets the content fill all space under the back label.
        col.addView(content(), LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        outer.addView(col)
    }

    /** معاينة مباشرة: فقاعات بالشكل الحالي. */
    internal fun preview(ctx: Context, r: ThemeStore.Resolved): View {
        val p = r.palette
        // Holds the preview card: a caption, one incoming and one outgoing bubble, and the theme's
        // name.
        val box = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(ctx, 14), dp(ctx, 12), dp(ctx, 14), dp(ctx, 12))
            background = cardBg(ctx, p.card.toInt(), p.divider.toInt())
        }
        box.addView(ctx.txt("معاينة الثيم", 13f, p.textDim.toInt(), true))
        bubble(ctx, p, box, r, "أهلاً! دي معاينة للثيم 👋", false)
        bubble(ctx, p, box, r, "التغييرات محفوظة للمحادثات ✓✓", true)
        box.addView(ctx.txt(r.theme.nameAr, 13f, p.tickRead.toInt()).apply { setPadding(0, dp(ctx, 8), 0, 0) })
        val lp = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(ctx, 8); bottomMargin = dp(ctx, 6) }
        // إن كان للمعاينة أب بالفعل تُضاف إليه بالهوامش
        (box.parent as? ViewGroup)?.addView(box, lp)
        // Because the params are stored on the view, a plain addView(box) by the caller still
        // applies these top and bottom margins.
        box.layoutParams = lp
        return box
    }

    /**
     * Adds one chat bubble to box; me selects the outgoing style, with white text, a gradient fill
     * and the tail on the other side.
     */
    private fun bubble(ctx: Context, p: ThemeCatalog.Palette, box: LinearLayout,
                        r: ThemeStore.Resolved, text: String, me: Boolean) {
        val tv = ctx.txt(text, 15f, if (me) Color.WHITE else p.text.toInt())
        val d = GradientDrawable().apply {
            // The corner radius comes from the user's bubbleCornerDp setting, so the preview
            // follows the details slider.
            val rad = dp(ctx, r.bubbleCornerDp).toFloat()
            // cornerRadii holds x,y pairs in the order top-left, top-right, bottom-right,
            // bottom-left. An outgoing bubble gets a 4 dp bottom-right corner and an incoming
            // bubble gets a 4 dp bottom-left corner. These are physical corners and do not mirror
            // with the RTL layout.
            cornerRadii = floatArrayOf(rad, rad, rad, rad,
                if (me) dp(ctx, 4).toFloat() else rad, if (me) dp(ctx, 4).toFloat() else rad,
                if (me) rad else dp(ctx, 4).toFloat(), if (me) rad else dp(ctx, 4).toFloat())
            // An outgoing bubble is filled with a two-color gradient from bubbleMeStart to
            // bubbleMeEnd; an incoming bubble uses one flat color.
            if (me) colors = intArrayOf(p.bubbleMeStart.toInt(), p.bubbleMeEnd.toInt())
            else setColor(p.bubbleThem.toInt())
            setStroke(dp(ctx, 1), (if (me) p.bubbleMeStroke else p.bubbleThemStroke).toInt())
        }
        tv.background = d
        tv.setPadding(dp(ctx, 12), dp(ctx, 8), dp(ctx, 12), dp(ctx, 8))
        val lp = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply {
            // END and START follow the RTL direction inherited from the parent, so the outgoing
            // bubble sits on the left.
            topMargin = dp(ctx, 6); gravity = if (me) Gravity.END else Gravity.START
        }
        box.addView(tv, lp)
    }

    /**
     * Shared card background with a 20 dp corner radius and a 1 dp border; many screens pass the
     * primary color as stroke to mark the selected item.
     */
    internal fun cardBg(ctx: Context, fill: Int, stroke: Int) = GradientDrawable().apply {
        cornerRadius = dp(ctx, 20).toFloat(); setColor(fill); setStroke(dp(ctx, 1), stroke)
    }

    private fun sectionLabel(ctx: Context, t: String, p: ThemeCatalog.Palette) =
        ctx.txt(t, 15f, p.textDim.toInt(), true).apply { setPadding(dp(ctx, 6), dp(ctx, 16), dp(ctx, 6), dp(ctx, 6)) }

    private fun navRow(ctx: Context, p: ThemeCatalog.Palette, label: String, onClick: () -> Unit): View =
        ctx.txt("$label   ←", 17f, p.text.toInt()).apply {
            setPadding(dp(ctx, 16), dp(ctx, 16), dp(ctx, 16), dp(ctx, 16))
            background = cardBg(ctx, p.card.toInt(), p.divider.toInt())
            gravity = Gravity.CENTER_VERTICAL; minHeight = dp(ctx, 56)
            setOnClickListener { onClick() }
            // The layout params are set on the view, so col.addView(navRow(...)) keeps the 8 dp
            // top margin.
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(ctx, 8) }
        }

    // ── الوضع التلقائي ────────────────────────────────────────────────
    private fun autoRow(ctx: Context, r: ThemeStore.Resolved, onChanged: () -> Unit): View {
        val p = r.palette; val cfg = ThemeStore.config(ctx)
        return LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(ctx, 16), dp(ctx, 8), dp(ctx, 16), dp(ctx, 8))
            background = cardBg(ctx, p.card.toInt(), p.divider.toInt())
            // Width 0 with weight 1 lets the label take the row's free width, pushing the switch
            // to the end.
            addView(ctx.txt("وضع تلقائي حسب النظام", 16f, p.text.toInt()), LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            addView(Switch(ctx).apply {
                // isChecked is set before the listener is attached, so showing the saved state
                // does not write to the store.
                isChecked = cfg.auto
                setOnCheckedChangeListener { _, on ->
                    ThemeStore.update(ctx) { it.copy(auto = on, mode = if (on) ThemeStore.AUTO else ThemeStore.current(ctx)) }
                    onChanged()
                }
            })
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(ctx, 8) }
        }
    }

    // ── شبكة الثيمات باللمعة ──────────────────────────────────────────
    private fun themeGrid(ctx: Context, r: ThemeStore.Resolved, onChanged: () -> Unit): View {
        val col = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        // linkedMapOf keeps insertion order, so the sections appear in this order. A theme whose
        // family is not a key here is never shown.
        val families = linkedMapOf(
            "classic" to "الأساسي", "midnight" to "منتصف الليل", "amoled" to "أسود نقي",
            "pharaonic" to "فرعوني", "glass" to "زجاجي", "nature" to "طبيعة",
            "familiar" to "مألوف", "light" to "فاتح", "vivid" to "زاهي")
        for ((fam, label) in families) {
            val list = ThemeCatalog.themes.filter { it.family == fam }
            // A family with no themes in the catalog gets no section label.
            if (list.isEmpty()) continue
            col.addView(sectionLabel(ctx, label, r.palette))
            val rows = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
            var row: LinearLayout? = null
            list.forEachIndexed { i, t ->
                if (i % 3 == 0) {
                    // A new horizontal row starts at every third theme, so row is always set
                    // before the first card is added and the !! below holds. With 4 themes, the
                    // second row has a single card that fills the whole width, because each card
                    // has weight 1.
                    row = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL }
                    rows.addView(row)
                }
                row!!.addView(themeCard(ctx, t, r.theme.id == t.id, onChanged),
                    LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply {
                        marginStart = dp(ctx, 4); marginEnd = dp(ctx, 4); topMargin = dp(ctx, 8)
                    })
            }
            col.addView(rows)
        }
        return col
    }

    /**
     * Draws the card from the theme's own palette, not the current one, so each card shows how its
     * theme looks.
     */
    private fun themeCard(ctx: Context, t: ThemeCatalog.Theme, selected: Boolean, onChanged: () -> Unit): View {
        val p = t.palette
        val card = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(ctx, 8), dp(ctx, 8), dp(ctx, 8), dp(ctx, 6))
            // Only the currently selected theme gets a border in its primary color; every other
            // card uses its divider color.
            background = cardBg(ctx, p.card.toInt(), (if (selected) p.primary else p.divider).toInt())
            setOnClickListener {
                ThemeStore.update(ctx) {
                    // Choosing a theme turns auto mode off and sets mode from the theme's dark
                    // flag. It also clears the wallpaper, glass and accent overrides, so the
                    // theme's own defaults apply again.
                    it.copy(themeId = t.id, mode = if (t.dark) ThemeStore.DARK else ThemeStore.LIGHT, auto = false,
                        wallpaperId = "", glassTransparency = -1, accentId = "")
                }
                onChanged()
            }
        }
        // لمعة الثيم: خلفيته + فقاعتان مصغّرتان
        val shine = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL; setPadding(dp(ctx, 6), dp(ctx, 6), dp(ctx, 6), dp(ctx, 6))
            // Copies the current resolved settings and swaps in this theme and palette, so the
            // thumbnail keeps the user's other choices but shows this theme's wallpaper and
            // colors.
            background = WallpaperPainter.preview(ctx, ThemeCatalog.wallpaper(t.wallpaperId),
                ThemeStore.resolved(ctx).copy(theme = t, palette = t.palette), dp(ctx, 56))
            minimumHeight = dp(ctx, 56)
        }
        fun mini(fill: Int, me: Boolean) {
            shine.addView(View(ctx).apply { background = GradientDrawable().apply { cornerRadius = dp(ctx, 8).toFloat(); setColor(fill) } }, LinearLayout.LayoutParams(dp(ctx, 26), dp(ctx, 9)).apply {
                topMargin = dp(ctx, 3); gravity = if (me) Gravity.END else Gravity.START
            })
        }
        mini(p.bubbleThem.toInt(), false); mini(p.primary.toInt(), true)
        card.addView(shine, LinearLayout.LayoutParams(MATCH_PARENT, dp(ctx, 56)))
        card.addView(ctx.txt(t.nameAr, 11.5f, p.text.toInt()).apply {
            gravity = Gravity.CENTER; setPadding(0, dp(ctx, 5), 0, 0); maxLines = 1
        })
        return card
    }

    /**
     * build runs with the column as receiver, after the padding is set, so every addView inside
     * build puts its view into this padded column inside the ScrollView.
     */
    private fun subScroll(ctx: Context, build: LinearLayout.() -> Unit): View = ScrollView(ctx).apply {
        addView(LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL; setPadding(dp(ctx, 14), dp(ctx, 4), dp(ctx, 14), dp(ctx, 24)); build()
        })
    }

    /** صف سلايدر باسم وأرقام — يستدعي onVal على كل حركة من المستخدم. */
    internal fun slider(ctx: Context, label: String, value: Int, max: Int, fmt: (Int) -> String,
                        onVal: (Int) -> Unit): View {
        // The label color is taken from a new resolve when the slider is built.
        val p = ThemeStore.resolved(ctx).palette
        return LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL; setPadding(0, dp(ctx, 8), 0, dp(ctx, 2))
            val lbl = ctx.txt("$label: ${fmt(value)}", 14f, p.text.toInt())
            addView(lbl)
            addView(SeekBar(ctx).apply {
                this.max = max; progress = value
                setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                    override fun onProgressChanged(sb: SeekBar, v: Int, fromUser: Boolean) {
                        // Programmatic progress changes are ignored. Each user drag step updates
                        // the label and calls onVal, so the store is written many times during one
                        // drag.
                        if (fromUser) { lbl.text = "$label: ${fmt(v)}"; onVal(v) }
                    }
                    override fun onStartTrackingTouch(sb: SeekBar) {}
                    override fun onStopTrackingTouch(sb: SeekBar) {}
                })
            })
        }
    }

    // ── الخلفيات ──────────────────────────────────────────────────────
    internal fun wallpapers(ctx: Context, onChanged: () -> Unit): View = subScroll(ctx) {
        val cur = ThemeStore.resolved(ctx)
        val wps = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        var row: LinearLayout? = null
        ThemeCatalog.wallpapers.forEachIndexed { i, w ->
            if (i % 3 == 0) { row = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL }; wps.addView(row) }
            // The selection comes from the resolved wallpaper, so the theme's default wallpaper is
            // marked even when no wallpaperId has been saved.
            val sel = cur.wallpaper.id == w.id
            val cell = LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                background = cardBg(ctx, cur.palette.card.toInt(), (if (sel) cur.palette.primary else cur.palette.divider).toInt())
                setPadding(dp(ctx, 5), dp(ctx, 5), dp(ctx, 5), dp(ctx, 4))
                // Saves only wallpaperId and leaves every other setting as it is.
                setOnClickListener { ThemeStore.update(ctx) { it.copy(wallpaperId = w.id) }; onChanged() }
            }
            cell.addView(ImageView(ctx).apply {
                // The thumbnail is drawn with the current resolved settings, so it reflects the
                // current palette and opacity.
                setImageDrawable(WallpaperPainter.preview(ctx, w, cur, dp(ctx, 72)))
                scaleType = ImageView.ScaleType.CENTER_CROP
            }, LinearLayout.LayoutParams(MATCH_PARENT, dp(ctx, 72)))
            cell.addView(ctx.txt(w.nameAr, 11f, cur.palette.text.toInt()).apply {
                gravity = Gravity.CENTER; setPadding(0, dp(ctx, 4), 0, dp(ctx, 2)); maxLines = 1
            })
            row!!.addView(cell, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply {
                marginStart = dp(ctx, 4); marginEnd = dp(ctx, 4); topMargin = dp(ctx, 8)
            })
        }
        addView(wps)
        val cfg = ThemeStore.config(ctx)
        // The opacity slider only writes to the store and does not call onChanged, so the screen
        // is not rebuilt while dragging.
        addView(slider(ctx, "شفافية النقشة", cfg.wallpaperOpacityPct, 100, { "$it%" }) { v ->
            ThemeStore.update(ctx) { it.copy(wallpaperOpacityPct = v) }
        })
        addView(cur.palette.let { p ->
            ctx.txt("الخلفية تطب\u064e\u0651ق على شاشات Ping التي تستخدم خلفية المحادثة. "
                + "اختيار صورة شخصية كخلفية غير متاح هنا.", 12f, p.textDim.toInt())
        }.apply { setPadding(dp(ctx, 6), dp(ctx, 10), dp(ctx, 6), 0) })
    }

    // ── الخطوط ────────────────────────────────────────────────────────
    internal fun fonts(ctx: Context, onChanged: () -> Unit): View = subScroll(ctx) {
        val r = ThemeStore.resolved(ctx); val cfg = ThemeStore.config(ctx)
        for (fc in ThemeCatalog.fonts) {
            // Selection compares the saved fontId, not the resolved font.
            val sel = cfg.fontId == fc.id
            addView(LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                background = cardBg(ctx, r.palette.card.toInt(), (if (sel) r.palette.primary else r.palette.divider).toInt())
                setPadding(dp(ctx, 14), dp(ctx, 10), dp(ctx, 14), dp(ctx, 10))
                setOnClickListener { ThemeStore.update(ctx) { it.copy(fontId = fc.id) }; onChanged() }
                // معاينة الخط بخطه
                val face = fc.resName?.let {
                    val id = ctx.resources.getIdentifier(it, "font", ctx.packageName)
                    if (id != 0) runCatching { ResourcesCompat.getFont(ctx, id) }.getOrNull() else null
                }
                addView(ctx.txt(fc.nameAr, 15f, r.palette.primary.toInt(), true))
                addView(ctx.txt("أهلاً بيك في Ping - رسايلك بشكل أجمل 123 ABC", 16f, r.palette.text.toInt()).apply {
                    if (face != null) typeface = face
                })
                // Fonts marked as non-Arabic get a note saying they cover English only and that
                // Arabic text falls back to the system font.
                if (!fc.arabic) addView(ctx.txt("إنجليزي فقط - العربي يفضل بخط النظام معاه", 11f, r.palette.textDim.toInt()))
            }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(ctx, 8) })
        }
        // Maps textScale 0.85–1.25 onto progress 0–100. For example, 1.0 gives (0.15/0.4)·100 =
        // 37.5, truncated to 37. The label then shows 85+37·0.4 = 99.8, rounded to 100%, and
        // saving 37 stores 0.998.
        addView(slider(ctx, "حجم الكتابة", ((cfg.textScale - 0.85f) / 0.4f * 100).toInt(), 100,
            { "${(85 + it * 0.4).roundToInt()}%" }) { v ->
            ThemeStore.update(ctx) { it.copy(textScale = 0.85f + (v / 100f) * 0.4f) }
        })
        addView(r.palette.let { p ->
            ctx.txt("كل الخطوط مجانية (رخصة OFL) ومضمّنة داخل التطبيق - بدون تحميل وبدون نت.",
                12f, p.textDim.toInt())
        }.apply { setPadding(dp(ctx, 6), dp(ctx, 10), dp(ctx, 6), 0) })
    }

    // ── اللون المميز ──────────────────────────────────────────────────
    internal fun accents(ctx: Context, onChanged: () -> Unit): View = subScroll(ctx) {
        val r = ThemeStore.resolved(ctx); val cfg = ThemeStore.config(ctx)
        addView(ctx.txt("اللون المميز بيغير الأزرار والروابط وفقاعة رسايلك.",
            13f, r.palette.textDim.toInt()).apply { setPadding(dp(ctx, 6), 0, dp(ctx, 6), dp(ctx, 6)) })
        // The list starts with null, which stands for the theme's own accent and is saved as an
        // empty id. Dots are laid out four per row.
        val dots = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        var row: LinearLayout? = null
        (listOf<ThemeCatalog.Accent?>(null) + ThemeCatalog.accents).forEachIndexed { i, a ->
            if (i % 4 == 0) { row = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL }; dots.addView(row) }
            val id = a?.id ?: ""
            // The default dot is selected when accentId is empty; any other dot is selected when
            // its id matches the saved value.
            val sel = cfg.accentId == id
            val dot = View(ctx).apply {
                background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor((a?.color ?: r.palette.primary).toInt())
                    // The selected dot gets a 3 dp border in the text color; the others get 1 dp
                    // in the divider color.
                    setStroke(dp(ctx, if (sel) 3 else 1), (if (sel) r.palette.text else r.palette.divider).toInt())
                }
                // Dots have no text, so this description is what accessibility services read out.
                contentDescription = a?.nameAr ?: "افتراضي الثيم"
                setOnClickListener { ThemeStore.update(ctx) { it.copy(accentId = id) }; onChanged() }
            }
            row!!.addView(dot, LinearLayout.LayoutParams(dp(ctx, 44), dp(ctx, 44)).apply {
                marginStart = dp(ctx, 8); marginEnd = dp(ctx, 8); topMargin = dp(ctx, 10)
            })
        }
        addView(dots)
        addView(ctx.txt("الدائرة الأولى ترجع للون الافتراضي بتاع الثيم.",
            12f, r.palette.textDim.toInt()).apply { setPadding(dp(ctx, 6), dp(ctx, 8), dp(ctx, 6), 0) })
    }

    // ── التفاصيل ──────────────────────────────────────────────────────
    internal fun details(ctx: Context, onChanged: () -> Unit): View = subScroll(ctx) {
        val r = ThemeStore.resolved(ctx); val cfg = ThemeStore.config(ctx)
        // Shows the current settings so that the rounding and glass values can be seen on bubbles.
        addView(preview(ctx, ThemeStore.resolved(ctx)))
        // Progress is offset by 8, so the slider spans corner radii 8–28 dp; a saved 18 shows as
        // progress 10.
        addView(slider(ctx, "استدارة الفقاعات", cfg.bubbleCornerDp - 8, 20, { "${it + 8}" }) { v ->
            ThemeStore.update(ctx) { th -> th.copy(bubbleCornerDp = v + 8) }
        })
        // A glassTransparency below 0 means no override, so the slider starts at the theme's own
        // value. Any drag saves an explicit value.
        addView(slider(ctx, "شفافية الزجاج", if (cfg.glassTransparency >= 0) cfg.glassTransparency
            else r.theme.glassTransparency, 100, { "$it%" }) { v ->
            ThemeStore.update(ctx) { th -> th.copy(glassTransparency = v) }
        })
        addView(Button(ctx).apply {
            text = "إرجاع كل الإعدادات للافتراضي"; setTextColor(0xFFF87171.toInt())
            background = cardBg(ctx, r.palette.field.toInt(), r.palette.divider.toInt())
            setOnClickListener {
                // Resets font, text size, bubble corners, wallpaper, opacity, glass and accent,
                // but keeps themeId, mode and auto as they are.
                ThemeStore.update(ctx) {
                    it.copy(fontId = ThemeCatalog.FONT_SYSTEM, textScale = 1f, bubbleCornerDp = 18,
                        wallpaperId = "", wallpaperOpacityPct = 100, glassTransparency = -1, accentId = "")
                }
                onChanged()
            }
        }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(ctx, 18) })
    }
}
