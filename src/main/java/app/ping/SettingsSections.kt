/*
 * Builds the settings home screen as a scrollable list of section rows, and shows one section
 * inside an already inflated settings view. home builds its views in code from the ordered
 * sections map, applies the current theme and reports taps through its two callbacks. detail
 * expects a view that contains every group id and the title id; it hides the groups that do not
 * belong to the chosen section and sets the title from the same map. The keys that home passes to
 * onSection are the keys that detail accepts.
 */
package app.ping

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

object SettingsSections {
    /**
     * Rows appear in this map's insertion order, and each key is the id that is passed to
     * onSection and then to detail.
     */
    val sections = linkedMapOf("profile" to "البروفايل والحساب", "privacy" to "الخصوصية", "theme" to "المظهر", "support" to "الدعم", "info" to "عن التطبيق والتحديثات")

    fun home(ctx: Context, onBack: () -> Unit, onSection: (String) -> Unit): View =
        LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL; layoutDirection = View.LAYOUT_DIRECTION_RTL; setBackgroundResource(R.drawable.bg_wallpaper)
            addView(TextView(ctx).apply { text = "← الإعدادات"; textSize = 26f; setTextColor(ctx.getColor(R.color.text)); setPadding(28, 30, 28, 30); setOnClickListener { onBack() } })
            addView(ScrollView(ctx).apply { addView(LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; setPadding(20, 12, 20, 20)
                // minHeight turns 64 dp into pixels by density, so on a 2.0 density screen it is
                // 128 px.
                for ((id, label) in sections) addView(TextView(ctx).apply { text = "$label   ←"; textSize = 18f; setTextColor(ctx.getColor(R.color.text)); setPadding(28, 28, 28, 28); minHeight = (64 * resources.displayMetrics.density).toInt(); gravity = Gravity.CENTER_VERTICAL; background = ctx.getDrawable(R.drawable.bg_card); contentDescription = "$label، فتح صفحة مستقلة"; setOnClickListener { onSection(id) } }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).also { it.bottomMargin = 16 })
            }) }, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
            // The theme is applied last, once the whole view tree exists.
            ThemeStore.apply(this, ThemeStore.current(ctx))
        }

    fun detail(v: View, section: String) {
        val groups = mapOf("profile" to R.id.settings_group_profile, "privacy" to R.id.settings_group_privacy, "theme" to R.id.settings_group_theme, "support" to R.id.settings_group_support, "info" to R.id.settings_group_info, "about" to R.id.settings_group_about, "account" to R.id.settings_group_account)
        // "profile" also shows the account group and "info" also shows the about group, while any
        // other key shows only its own group. An unknown key hides every group, and each group id
        // must be present in v.
        groups.forEach { (id, groupId) -> v.findViewById<View>(groupId).visibility = if (id == section || (section == "profile" && id == "account") || (section == "info" && id == "about")) View.VISIBLE else View.GONE }
        // An unknown section falls back to the generic settings title.
        v.findViewById<TextView>(R.id.settings_title).text = sections[section] ?: "الإعدادات"
    }
}
