/*
 * A list adapter that mixes section header rows with user rows. It declares two view types so that
 * recycled views match each row kind, and it disables header rows for clicks. Each user row's
 * action button gets its label, background and enabled state from `FriendState`, and a tap passes
 * the row to `onAction`. Theme colors are applied again on every bind.
 */
package app.ping

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.TextView

class SearchAdapter(
    private val ctx: Context,
    val rows: List<Any>,
    val onAction: (UserRow) -> Unit,
) : BaseAdapter() {
  override fun getCount() = rows.size
  override fun getItem(p: Int) = rows[p]
  override fun getItemId(p: Int) = p.toLong()
  override fun getViewTypeCount() = 2
  /**
   * Type 0 is a header and type 1 is a user row. These must stay within `getViewTypeCount()`.
   */
  override fun getItemViewType(p: Int) = if (rows[p] is SectionRow) 0 else 1
  override fun isEnabled(p: Int) = rows[p] !is SectionRow

  override fun getView(p: Int, v: View?, parent: ViewGroup): View {
    val inflater = LayoutInflater.from(ctx)
    if (rows[p] is SectionRow) {
      val tv = (v as? TextView)
          ?: inflater.inflate(R.layout.row_section, parent, false) as TextView
      tv.text = (rows[p] as SectionRow).label
      ThemeStore.apply(tv, ThemeStore.current(ctx))
      return tv
    }
    // A recycled header `TextView` has no user-row children, so a fresh user layout is inflated
    // instead.
    val root = if (v == null || v is TextView)
      inflater.inflate(R.layout.row_user, parent, false) else v
    val r = rows[p] as UserRow
    // An empty name leaves the initials blank.
    root.findViewById<TextView>(R.id.initials).text = r.name.take(1)
    root.findViewById<TextView>(R.id.name).text = r.name
    BadgeUi.bind(root.findViewById<TextView>(R.id.name), r.uid)
    root.findViewById<TextView>(R.id.handle).text = "@${r.handle}"
    val action = root.findViewById<Button>(R.id.action)
    action.text = when (r.state) {
      FriendState.NONE -> ctx.getString(R.string.add_friend)
      FriendState.OUTGOING -> ctx.getString(R.string.request_sent)
      FriendState.INCOMING -> ctx.getString(R.string.accept)
      FriendState.FRIEND -> ctx.getString(R.string.message_action)
    }
    action.setTextColor(0xFFFFFFFF.toInt())
    // Clearing the tint lets the drawable's own color show. An `OUTGOING` request uses the field
    // background and a disabled button.
    action.backgroundTintList = null
    action.setBackgroundResource(
        if (r.state == FriendState.OUTGOING) R.drawable.bg_field else R.drawable.bg_button,
    )
    action.isEnabled = r.state != FriendState.OUTGOING
    // The listener is replaced on every bind so that a recycled view acts on its current row.
    action.setOnClickListener { onAction(r) }
    ThemeStore.apply(root, ThemeStore.current(ctx))
    return root
  }
}
