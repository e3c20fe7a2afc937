/*
 * Feeds a list view with channel rows. getView inflates row_channel only when no recycled view is
 * passed, then rewrites each field from the row at that position and reapplies the current theme.
 */
package app.ping

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

class ChannelsAdapter(private val ctx: Context, val rows: List<ChannelRow>) : BaseAdapter() {

    override fun getCount() = rows.size
    override fun getItem(i: Int) = rows[i]
    /**
     * Ids are positions, so they shift whenever rows are reordered.
     */
    override fun getItemId(i: Int) = i.toLong()

    override fun getView(i: Int, cv: View?, parent: ViewGroup): View {
        val root = cv ?: LayoutInflater.from(ctx).inflate(R.layout.row_channel, parent, false)
        val row = rows[i]

        // An empty title leaves the initials view empty.
        root.findViewById<TextView>(R.id.initials).text = row.title.take(1)
        root.findViewById<TextView>(R.id.name).text = row.title
        EmojiArt.render(root.findViewById(R.id.last), row.lastBody)
        root.findViewById<TextView>(R.id.time).text = row.at

        ThemeStore.apply(root, ThemeStore.current(ctx))
        return root
    }
}
