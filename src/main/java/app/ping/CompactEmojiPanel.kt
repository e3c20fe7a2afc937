/*
 * Builds an emoji picker view with a grid of emoji bitmaps above a bar that holds scrollable group
 * tabs and a delete key. State lives in local variables captured by the closures: the current
 * group and the shown list. One render lambda rebuilds the grid and the tab highlights from that
 * state. Each pick is saved as a most-recent-first JSON array of sequences under the key items, in
 * the preferences file named by EmojiPanel, and recent() maps those sequences back to items.
 * Callers receive picks through onPick and delete presses through onDelete.
 */
package app.ping

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.GridView
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import org.json.JSONArray

/** Very small keyboard-like emoji panel. */
object CompactEmojiPanel {
    /**
     * Converts dp to whole pixels by the screen density, truncating, so at density 2.75 dp(5)
     * gives 13.
     */
    private fun Activity.dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    fun create(activity: Activity, onPick: (EmojiArt.Item) -> Unit, onDelete: () -> Unit): View {
        // Items flagged alias are dropped, so neither the grid nor the recent() lookup ever sees
        // them.
        val emoji = EmojiArt.all(activity).filterNot { it.alias }
        val prefs = activity.getSharedPreferences(EmojiPanel.preferencesName(activity), Context.MODE_PRIVATE)
        val root = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            layoutDirection = View.LAYOUT_DIRECTION_RTL
            setPadding(activity.dp(5), activity.dp(4), activity.dp(5), activity.dp(2))
            setBackgroundResource(R.drawable.bg_update_glass)
        }
        val grid = GridView(activity).apply {
            tag = "emoji_grid"; numColumns = 8
            clipToPadding = true; clipChildren = true
            setPadding(0, 0, 0, activity.dp(5)); stretchMode = GridView.STRETCH_COLUMN_WIDTH
            horizontalSpacing = 0; verticalSpacing = activity.dp(1); setBackgroundColor(Color.TRANSPARENT)
            isVerticalScrollBarEnabled = true
        }
        // Zero height with weight 1 lets the grid take all vertical space the bar leaves.
        root.addView(grid, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        val bar = LinearLayout(activity).apply { gravity = Gravity.CENTER_VERTICAL }
        val tabs = LinearLayout(activity)
        val tabsScroll = HorizontalScrollView(activity).apply { isHorizontalScrollBarEnabled = true; addView(tabs) }
        bar.addView(tabsScroll, LinearLayout.LayoutParams(0, activity.dp(38), 1f))
        val delete = TextView(activity).apply {
            tag = "emoji_delete"; text = "⌫"; textSize = 23f; gravity = Gravity.CENTER
            setTextColor(activity.getColor(R.color.text)); contentDescription = "حذف آخر إيموجي أو حرف"
            setOnClickListener { onDelete() }
        }
        bar.addView(delete, LinearLayout.LayoutParams(activity.dp(40), activity.dp(38)))
        root.addView(bar)
        val tabGlyphs = listOf("🕘", "😊", "👋", "🐻", "🍎", "🚗", "⚽", "💡", "❤️", "🏁", "🎨")
        var shown: List<EmojiArt.Item> = emptyList()
        // Opens on the recent tab only when saved history resolves to at least one item; otherwise
        // it opens on the Smileys & Emotion group id.
        var group = if (recent(prefs, emoji).isEmpty()) "Smileys & Emotion" else "recent"
        val buttons = LinkedHashMap<String, TextView>()
        // Reads shown, group and buttons; it is assigned before any tab exists that could invoke
        // it.
        lateinit var render: () -> Unit
        val adapter = object : BaseAdapter() {
            override fun getCount() = shown.size
            override fun getItem(position: Int) = shown[position]
            override fun getItemId(position: Int) = position.toLong()
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val item = shown[position]
                // A convertView is reused only when it is already an ImageView; new cells are 44dp
                // tall and fill the column width.
                val image = (convertView as? ImageView) ?: ImageView(activity).apply {
                    layoutParams = AbsListView.LayoutParams(MATCH_PARENT, activity.dp(44))
                    scaleType = ImageView.ScaleType.FIT_CENTER
                    setPadding(activity.dp(4), activity.dp(4), activity.dp(4), activity.dp(4))
                }
                image.setImageBitmap(EmojiArt.bitmap(activity, item.key))
                image.contentDescription = item.name
                return image
            }
        }
        grid.adapter = adapter
        // Recomputes shown from group, gives only the matching tab a tinted fill and the selected
        // state, then refreshes the adapter and jumps back to the first cell.
        render = {
            shown = (if (group == "recent") recent(prefs, emoji) else emoji.filter { it.group == group })
            buttons.forEach { (key, button) -> button.isSelected = key == group; button.setBackgroundColor(if (key == group) 0x443b82f6 else Color.TRANSPARENT) }
            adapter.notifyDataSetChanged(); grid.setSelection(0)
        }
        EmojiPanel.groupNames.keys.forEachIndexed { index, id ->
            val tab = TextView(activity).apply {
                tag = "emoji_tab_$id"; textSize = 21f; gravity = Gravity.CENTER
                // Tab glyphs are paired with groups by index, in the key order of
                // EmojiPanel.groupNames.
                EmojiArt.render(this, tabGlyphs[index]); contentDescription = "قسم ${EmojiPanel.groupNames[id]}"
                setOnClickListener { group = id; render() }
                // Long-pressing the recent tab asks for confirmation and then removes the saved
                // list; the grid refreshes only if recent is the open group.
                if (id == "recent") setOnLongClickListener {
                    AlertDialog.Builder(activity).setMessage("مسح الأخيرة لهذا الحساب على الجهاز فقط؟")
                        .setPositiveButton("مسح") { _, _ -> prefs.edit().remove("items").apply(); if (group == "recent") render() }
                        .setNegativeButton("إلغاء", null).show(); true
                }
            }
            // buttons keeps insertion order, which matches the tab order, so render can toggle
            // each tab.
            tabs.addView(tab, LinearLayout.LayoutParams(activity.dp(38), activity.dp(38))); buttons[id] = tab
        }
        grid.setOnItemClickListener { _, _, position, _ ->
            shown.getOrNull(position)?.let { item ->
                val old = recent(prefs, emoji).map { it.sequence }
                // Moves the pick to the front and drops its older copy, so there are no
                // duplicates: with old [B, A, C], picking A gives [A, B, C]. Only the first 48 are
                // stored, and the open grid is not re-rendered.
                val next = listOf(item.sequence) + old.filterNot { it == item.sequence }
                prefs.edit().putString("items", JSONArray(next.take(48)).toString()).apply(); onPick(item)
            }
        }
        // Fills the grid for the starting group before the view is returned.
        render()
        return root
    }

    private fun recent(prefs: SharedPreferences, all: List<EmojiArt.Item>): List<EmojiArt.Item> {
        // A missing or unparsable value is treated as an empty list.
        val array = runCatching { JSONArray(prefs.getString("items", "[]")) }.getOrDefault(JSONArray())
        val sequences = (0 until array.length()).map { array.getString(it) }
        // Each sequence resolves to the first matching item, and sequences with no match are
        // skipped, so the result can be shorter than what is stored.
        return sequences.mapNotNull { sequence -> all.firstOrNull { it.sequence == sequence } }
    }
}
