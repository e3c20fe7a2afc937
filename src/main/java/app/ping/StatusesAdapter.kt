/*
 * Adapts a fixed list of status rows for a list view. Each row view is reused when one is passed
 * in, or else inflated from row_status. It is then filled with the name's first letter, the name,
 * the body and the time, and restyled with the theme that is current when the row is bound.
 */
package app.ping

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

/** صفوف قائمة الحالات مع تطبيق الثيم الحالي على كل صف. */
class StatusesAdapter(
    private val ctx: Context,
    val rows: List<StatusRow>,
) : BaseAdapter() {
    override fun getCount(): Int = rows.size
    override fun getItem(position: Int): StatusRow = rows[position]
    /**
     * The id is the position, not the row's own id field.
     */
    override fun getItemId(position: Int): Long = position.toLong()
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val v = convertView ?: LayoutInflater.from(ctx).inflate(R.layout.row_status, parent, false)
        val r = rows[position]
        v.findViewById<TextView>(R.id.initials).text = r.name.take(1)
        v.findViewById<TextView>(R.id.name).text = r.name
        v.findViewById<TextView>(R.id.body).text = r.body
        v.findViewById<TextView>(R.id.time).text = r.at
        // الثيم الموحّد على الصف.
        ThemeStore.apply(v, ThemeStore.current(ctx))
        return v
    }
}
