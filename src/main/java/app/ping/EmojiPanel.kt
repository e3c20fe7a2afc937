/*
 * Builds an emoji picker entirely in code: a header with clear-recents and close actions, a search
 * field, a count label, a 7-column grid, a horizontal category strip and a delete button. Within
 * `create`, one `render` closure recomputes `visibleItems` from the search query, the selected
 * group or the stored recents, then refreshes the label, the category highlights and the grid
 * adapter. Typing, category taps and clearing recents all call `render`, while grid taps update
 * the recents list. `open` wraps the panel in a bottom dialog and wires pick and delete to an
 * `EditText`.
 */
package app.ping

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.GridView
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import org.json.JSONArray

object EmojiPanel {
    /**
     * A linked map keeps insertion order, which sets the order of the category buttons. It also
     * supplies their labels. The `recent` key is a pseudo-group handled by `render`, not a value
     * of `EmojiArt.Item.group`.
     */
    val groupNames = linkedMapOf(
        "recent" to "الأخيرة",
        "Smileys & Emotion" to "وجوه ومشاعر",
        "People & Body" to "أشخاص وإشارات",
        "Animals & Nature" to "حيوانات وطبيعة",
        "Food & Drink" to "أكل وشرب",
        "Travel & Places" to "سفر وأماكن",
        "Activities" to "أنشطة",
        "Objects" to "أدوات",
        "Symbols" to "رموز",
        "Flags" to "أعلام",
        "Component" to "درجات ومكونات"
    )

    /**
     * Recents are kept per signed-in user. When the session or its `userId` is null, they fall
     * back to a shared `local` file.
     */
    fun preferencesName(ctx: Context): String =
        "emoji_recents_" + (SessionStore(ctx).load()?.userId ?: "local")

    fun create(activity: Activity, onPick: (EmojiArt.Item) -> Unit, onDelete: () -> Unit, onClose: () -> Unit, compact: Boolean = false): View {
        // The compact variant is built elsewhere and is never given `onClose`.
        if (compact) return CompactEmojiPanel.create(activity, onPick, onDelete)

        // Alias entries are dropped, so each emoji appears once in groups, search and recents.
        val all = EmojiArt.all(activity).filterNot { it.alias }
        val recents = activity.getSharedPreferences(preferencesName(activity), Activity.MODE_PRIVATE)
        fun dp(v: Int) = (v * activity.resources.displayMetrics.density).toInt()
        // Recents are stored under `items` as a JSON array of sequences, newest first. Malformed
        // JSON reads as empty. Sequences that match no current item are silently skipped.
        fun recentItems(): List<EmojiArt.Item> {
            val raw = runCatching { JSONArray(recents.getString("items", "[]")) }.getOrDefault(JSONArray())
            val sequences = (0 until raw.length()).map { raw.getString(it) }
            return sequences.mapNotNull { sequence -> all.firstOrNull { it.sequence == sequence } }
        }

        // Opens on recents only when there is at least one usable recent, otherwise on the first
        // real group.
        var selectedGroup = if (recentItems().isEmpty()) "Smileys & Emotion" else "recent"
        var visibleItems: List<EmojiArt.Item> = emptyList()
        // Declared as a no-op so the header's clear button can capture it before the real closure
        // is assigned further down.
        var render: () -> Unit = {}

        val panel = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            layoutDirection = View.LAYOUT_DIRECTION_RTL
            setBackgroundResource(R.drawable.bg_update_glass)
            setPadding(dp(10), if (compact) dp(4) else dp(10), dp(10), if (compact) dp(4) else dp(8))
        }

        val header = LinearLayout(activity).apply { gravity = Gravity.CENTER_VERTICAL }
        header.addView(
            TextView(activity).apply {
                text = "الإيموجي"
                textSize = 19f
                setTextColor(activity.getColor(R.color.text))
                setPadding(dp(8), dp(6), dp(8), dp(6))
            },
            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        )
        header.addView(
            TextView(activity).apply {
                text = "مسح الأخيرة"
                textSize = 12f
                setTextColor(activity.getColor(R.color.text_dim))
                setPadding(dp(8), dp(12), dp(8), dp(12))
                setOnClickListener {
                    // Only the recent view shows stored items, so other groups need no refresh.
                    recents.edit().remove("items").apply()
                    if (selectedGroup == "recent") render()
                }
            }
        )
        header.addView(
            TextView(activity).apply {
                text = "×"
                textSize = 25f
                setTextColor(activity.getColor(R.color.text))
                setPadding(dp(12), dp(6), dp(12), dp(6))
                contentDescription = "إغلاق لوحة الإيموجي"
                setOnClickListener { onClose() }
            }
        )
        panel.addView(header)

        val search = EditText(activity).apply {
            tag = "emoji_search"
            hint = "ابحث بالعربي أو English"
            isSingleLine = true
            textSize = 15f
            setTextColor(activity.getColor(R.color.text))
            setHintTextColor(activity.getColor(R.color.text_dim))
            setBackgroundResource(R.drawable.bg_field)
            setPadding(dp(12), dp(9), dp(12), dp(9))
        }
        val searchHint = TextView(activity).apply {
            text = "بحث عن إيموجي بالعربي أو English"
            textSize = 12f
            setTextColor(activity.getColor(R.color.text_dim))
            setPadding(dp(8), dp(3), dp(8), dp(5))
        }
        panel.addView(searchHint)
        panel.addView(search)

        val count = TextView(activity).apply {
            tag = "emoji_count"
            textSize = 12f
            setTextColor(activity.getColor(R.color.text_dim))
            setPadding(dp(8), dp(8), dp(8), dp(6))
        }
        panel.addView(count)
        if (compact) count.visibility = View.GONE

        val grid = GridView(activity).apply {
            tag = "emoji_grid"
            numColumns = 7
            clipChildren = true
            clipToPadding = true
            setPadding(0, 0, 0, dp(18))
            stretchMode = GridView.STRETCH_COLUMN_WIDTH
            verticalSpacing = dp(4)
            horizontalSpacing = dp(1)
            setBackgroundColor(Color.TRANSPARENT)
            isVerticalScrollBarEnabled = true
        }
        panel.addView(grid, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))

        val adapter = object : BaseAdapter() {
            // All adapter methods read the shared `visibleItems`, which `render` replaces before
            // calling `notifyDataSetChanged`.
            override fun getCount(): Int = visibleItems.size
            override fun getItem(position: Int): EmojiArt.Item = visibleItems[position]
            override fun getItemId(position: Int): Long = position.toLong()
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val item = visibleItems[position]
                // Reuses a recycled cell when it is an `ImageView`, giving every cell a fixed 46dp
                // height.
                val image = (convertView as? ImageView) ?: ImageView(activity).apply {
                    layoutParams = AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(46))
                    scaleType = ImageView.ScaleType.FIT_CENTER
                    setPadding(dp(8), dp(8), dp(8), dp(8))
                }
                image.setImageBitmap(EmojiArt.bitmap(activity, item.key))
                image.contentDescription = item.name
                return image
            }
        }
        grid.adapter = adapter

        val categories = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL }
        val catButtons = linkedMapOf<String, TextView>()
        panel.addView(HorizontalScrollView(activity).apply {
            isHorizontalScrollBarEnabled = false
            addView(categories)
        })

        // A non-empty query ignores the selected group and searches all items. An item matches
        // when its `search` text contains the query or its sequence equals the query exactly. For
        // example, typing "cat" matches any item whose search text contains "cat", and pasting an
        // emoji finds that emoji.
        render = {
            val q = search.text.toString().trim().lowercase()
            visibleItems = if (q.isNotEmpty()) {
                all.filter { it.search.lowercase().contains(q) || it.sequence == q }
            } else if (selectedGroup == "recent") {
                recentItems()
            } else {
                all.filter { it.group == selectedGroup }
            }
            count.text = when {
                q.isNotEmpty() -> "${visibleItems.size} نتيجة"
                selectedGroup == "recent" && visibleItems.isEmpty() -> "الإيموجي اللي تختاره هنا هيظهر في الأخيرة على جهازك بس"
                else -> "${groupNames[selectedGroup] ?: selectedGroup} • ${visibleItems.size}"
            }
            catButtons.forEach { (id, view) ->
                view.setBackgroundResource(if (id == selectedGroup && q.isEmpty()) R.drawable.bg_button else R.drawable.bg_card)
                view.isSelected = id == selectedGroup
            }
            adapter.notifyDataSetChanged()
            grid.setSelection(0)
        }

        // Clearing the search makes the next `render` fall through to group filtering. The
        // explicit call refreshes the grid for the new group.
        fun category(id: String) {
            val label = groupNames[id] ?: id
            categories.addView(TextView(activity).apply {
                text = label
                textSize = 12f
                gravity = Gravity.CENTER
                setTextColor(activity.getColor(R.color.text))
                setPadding(dp(8), dp(8), dp(8), dp(8))
                contentDescription = "قسم $label"
                setOnClickListener {
                    selectedGroup = id
                    search.text.clear()
                    render()
                }
            }, LinearLayout.LayoutParams(dp(94), dp(if (compact) 40 else 48)).apply { marginStart = dp(3); marginEnd = dp(3) })
            // The button just added is the strip's last child. It is kept so `render` can restyle
            // it.
            catButtons[id] = categories.getChildAt(categories.childCount - 1) as TextView
        }
        // Runs after `render` is assigned and before its first call, so the first render already
        // sees every button.
        groupNames.keys.forEach(::category)

        grid.setOnItemClickListener { _, _, position, _ ->
            val item = visibleItems.getOrNull(position) ?: return@setOnItemClickListener
            // Moves the picked sequence to the front, drops its older copy and keeps at most 48.
            // For example, [A, B, C] with B picked becomes [B, A, C]. Unknown sequences are lost
            // here because `recentItems` skips them. The grid is not re-rendered, so an open
            // recent view keeps its old order.
            val merged = (listOf(item.sequence) + recentItems().map { it.sequence }.filterNot { it == item.sequence }).take(48)
            recents.edit().putString("items", JSONArray(merged).toString()).apply()
            onPick(item)
        }
        search.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            // Every text change re-filters the full list.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = render()
            override fun afterTextChanged(s: Editable?) = Unit
        })

        panel.addView(TextView(activity).apply {
            text = "⌫ حذف آخر إيموجي أو حرف"
            textSize = 13f
            setTextColor(activity.getColor(R.color.text_dim))
            gravity = Gravity.CENTER
            setPadding(0, dp(if (compact) 5 else 9), 0, dp(if (compact) 5 else 9))
            // Deletion is left to the caller, so this panel never touches the text itself.
            setOnClickListener { onDelete() }
        })
        // The first render fills the grid and the label before the panel is returned.
        render()
        return panel
    }

    fun open(activity: Activity, composer: EditText) {
        val imm = activity.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        // Hides the soft keyboard so it does not compete with the dialog.
        imm.hideSoftInputFromWindow(composer.windowToken, 0)
        val dialog = Dialog(activity)
        val panel = create(activity, { item ->
            val start = composer.selectionStart.coerceAtLeast(0)
            val end = composer.selectionEnd.coerceAtLeast(start)
            composer.text.replace(start, end, item.sequence)
            composer.setSelection(start + item.sequence.length)
        }, { EmojiArt.deleteBefore(composer) }, { dialog.dismiss() }, compact = false)
        dialog.setContentView(panel)
        dialog.show()
        // The window is configured after `show()`. It is pinned to the bottom with a transparent
        // background so the panel's own drawable shows. Its height is 48% of the screen: a
        // 2000px-tall display gives 960px.
        dialog.window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setGravity(Gravity.BOTTOM)
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, (activity.resources.displayMetrics.heightPixels * 0.48).toInt())
            setDimAmount(0.18f)
            setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        }
    }
}
