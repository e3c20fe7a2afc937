package app.ping

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.RippleDrawable
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

/**
 * شريط التبويب السفلي المشترك:
 * «المحادثات» ← «الحالات» ← «التحديثات» — من اليمين لليسار (العربية أولًا).
 * القسم النشط: لون أساسي + خط عريض. القسمان الآخران: خافتان + نقرة تفتحهما.
 */
object TabBar {
    const val CHATS = "chats"
    const val STORIES = "stories"
    const val CHANNELS = "channels"

    /**
     * يبني الشريط. [active] ∈ {chats, stories, channels}؛ [onTab] يُستدعى عند نقر تبويب غير النشط
     * (بـ chats/stories/channels). التنقّل نفسه خارج هذا الكائن.
     */
    fun build(ctx: Context, active: String, onTab: (String) -> Unit): View {
        // Any theme value other than "light" gets the dark colours.
        val light = ThemeStore.current(ctx) == ThemeStore.LIGHT
        // شريط واحد لا بطاقات منفصلة: خلفية كاملة + فاصل علوي رقيق.
        val line = ColorDrawable(if (light) 0x1F0F172A else 0x26FFFFFF)
        val fill = ColorDrawable(if (light) 0xE6FFFFFF.toInt() else 0xE616202F.toInt())
        // Layer 1 is the divider, drawn over the fill and pinned to the top edge.
        val bar = LayerDrawable(arrayOf(fill, line)).apply {
            // The divider is 1dp but never under 1px. At density 0.75 it would round to 0 and
            // disappear.
            val px = (1 * ctx.resources.displayMetrics.density).toInt().coerceAtLeast(1)
            setLayerHeight(1, px)
            setLayerGravity(1, Gravity.TOP)
        }
        val row = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            // RTL order puts the first added tab, chats, at the right edge.
            layoutDirection = View.LAYOUT_DIRECTION_RTL
            background = bar
            minimumHeight = (64 * ctx.resources.displayMetrics.density).toInt()
            setPadding(0, 0, 0, 0)
        }
        // The order of these calls sets the visual order of the tabs.
        buildTab(ctx, row, active, onTab, ctx.getString(R.string.chats), CHATS)
        buildTab(ctx, row, active, onTab, ctx.getString(R.string.stories), STORIES)
        buildTab(ctx, row, active, onTab, ctx.getString(R.string.updates_feed), CHANNELS)
        return row
    }

    private fun buildTab(
        ctx: Context,
        row: LinearLayout,
        active: String,
        onTab: (String) -> Unit,
        label: String,
        key: String,
    ) {
        row.addView(TextView(ctx).apply {
            text = label
            textSize = 15f
            gravity = Gravity.CENTER
            // If active matches no key, no tab is highlighted and all three stay clickable.
            setTextColor(ctx.getColor(if (key == active) R.color.primary else R.color.text_dim))
            if (key == active) setTypeface(typeface, Typeface.BOLD)
            val h = (64 * ctx.resources.displayMetrics.density).toInt()
            // Width 0 with weight 1 splits the bar into three equal tabs.
            layoutParams = LinearLayout.LayoutParams(0, h, 1f)
            isSelected = key == active
            contentDescription = label + if (key == active) "، القسم الحالي" else "، فتح القسم"
            // تفاعل لمسي على كامل التبويب: ripple أبيض شفاف عند الضغط.
            background = RippleDrawable(
                ColorStateList.valueOf(0x33FFFFFF),
                null, ColorDrawable(Color.WHITE),
            )
            // النقر على القسم النشط لا يفعل شيئًا.
            setOnClickListener { if (key != active) onTab(key) }
        })
    }
}
