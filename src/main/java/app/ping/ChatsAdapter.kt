/*
 * Binds conversation rows into a list view, reusing a recycled view when one is passed. Each bind
 * fills the initial, avatar, name with badge, last message and time from the row at that position,
 * then applies the current theme.
 */
package app.ping

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

class ChatsAdapter(private val ctx: Context, val rows: List<ThreadRow>) : BaseAdapter() {

    override fun getCount() = rows.size
    override fun getItem(i: Int) = rows[i]
    override fun getItemId(i: Int) = i.toLong()

    override fun getView(i: Int, cv: View?, parent: ViewGroup): View {
        val root = cv ?: LayoutInflater.from(ctx).inflate(R.layout.row_chat, parent, false)
        val row = rows[i]

        val initials = root.findViewById<TextView>(R.id.initials)
        initials.text = row.name.take(1)
        // The session is loaded again for every bound row. When load returns null, the avatar step
        // is skipped and only the letter shows.
        SessionStore(ctx).load()?.let { AvatarUi.bind(initials, row.peerId, it) }
        root.findViewById<TextView>(R.id.name).text = row.name
        BadgeUi.bind(root.findViewById(R.id.name), row.peerId)
        EmojiArt.render(root.findViewById(R.id.last), row.lastBody)
        root.findViewById<TextView>(R.id.time).text = row.at

        ThemeStore.apply(root, ThemeStore.current(ctx))
        return root
    }
}
