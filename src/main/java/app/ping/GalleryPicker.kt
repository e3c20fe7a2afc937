/*
 * Shows a bottom-sheet dialog with a three-column grid of the device's newest images and hands the
 * tapped image's content Uri to onPicked; the "كل الصور" button and a denied permission both go to
 * onExternal instead. open() checks the media read permission and either shows the dialog or
 * requests it, and the host must route the request result back through permissionResult(). show()
 * builds the dialog once and calls load(), which queries MediaStore on a background thread, swaps
 * the Uri list on the main thread, then decodes thumbnails into the shared ImageCache one at a
 * time. A generation counter ties each load to its dialog: background(), close(), a dismissal and
 * every new load bump it, and a load whose ticket no longer matches stops touching the list or the
 * adapter.
 */
package app.ping

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.ContentResolver
import android.content.ContentUris
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.util.Size
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/**
 * In-app grid of the newest device images; "كل الصور" hands over to the system picker.
 * Without the read permission it asks once (request 711) and falls back to the system picker.
 */
class GalleryPicker(
    private val activity: Activity,
    private val onPicked: (Uri) -> Unit,
    private val onExternal: () -> Unit
) {
    /**
     * From API 33 image access has its own permission; older versions read through the general
     * storage permission.
     */
    private val perm = if (Build.VERSION.SDK_INT >= 33) Manifest.permission.READ_MEDIA_IMAGES
        else Manifest.permission.READ_EXTERNAL_STORAGE
    /**
     * Backs the adapter; only replaced on the main thread inside load(), so getCount and getView
     * never see a half-filled list.
     */
    private val uris = mutableListOf<Uri>()
    /**
     * Keyed by the Uri string and kept across reloads, so a refresh skips thumbnails that are
     * already decoded.
     */
    private val thumbs = ImageCache()
    private var dialog: Dialog? = null
    private var status: TextView? = null
    /** Bumped to stop a running load: background(), close() and every new load. */
    private var generation = 0
    /**
     * Item ids are plain positions, which is enough because the list is replaced as a whole and
     * never edited in place.
     */
    private val adapter = object : BaseAdapter() {
        override fun getCount() = uris.size
        override fun getItem(i: Int) = uris[i]
        override fun getItemId(i: Int) = i.toLong()
        // A recycled cell is reused when it is an ImageView; cells whose thumbnail is not cached
        // yet get a null bitmap and show only the grey background until a later
        // notifyDataSetChanged redraws them.
        override fun getView(i: Int, cv: View?, parent: ViewGroup): View =
            ((cv as? ImageView) ?: ImageView(activity).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
                // Fixed 110 dp tall cells keep the grid rows even while thumbnails are still
                // missing.
                layoutParams = AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(110))
                setBackgroundColor(0x22888888)
            }).apply { setImageBitmap(thumbs.get(uris[i].toString())); contentDescription = "صورة ${i + 1}" }
    }

    /**
     * 711 is the request code the host activity must pass back so the result reaches
     * permissionResult().
     */
    fun open() {
        if (granted()) show() else activity.requestPermissions(arrayOf(perm), 711)
    }

    /**
     * Called after the permission prompt: a refusal sends the user to the system picker rather
     * than leaving them with nothing.
     */
    fun permissionResult() { if (granted()) show() else onExternal() }

    /**
     * Only reloads an open dialog, so returning to the app does not pop the picker up again.
     */
    fun refresh() { if (dialog?.isShowing == true) load() }

    /**
     * Stops the thumbnail loop while the app is in the background but leaves the dialog and the
     * loaded list as they are.
     */
    fun background() { generation++ }

    fun close() {
        // The bump comes before dismiss so a running load sees the new generation and drops its
        // results.
        generation++
        dialog?.dismiss()
        // Cleared here as well as in the dismiss listener, because that listener only clears a
        // dialog that is still the current one.
        dialog = null
    }

    private fun granted() = activity.checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED

    private fun show() {
        // An open dialog is reloaded instead of building a second one on top of it.
        if (dialog?.isShowing == true) return load()
        // The status line shows progress and the empty-device notice; load() hides it once images
        // are found.
        val note = TextView(activity).apply { textSize = 14f; setTextColor(activity.getColor(R.color.text_dim)) }
        status = note
        val grid = GridView(activity).apply {
            numColumns = 3; horizontalSpacing = dp(4); verticalSpacing = dp(4)
            adapter = this@GalleryPicker.adapter
            // The dialog is closed before onPicked runs, so the callback can open another screen
            // without the sheet staying on top.
            setOnItemClickListener { _, _, i, _ -> uris.getOrNull(i)?.let { close(); onPicked(it) } }
        }
        val root = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            // Forced right-to-left to match the Arabic labels.
            layoutDirection = View.LAYOUT_DIRECTION_RTL
            setPadding(dp(14), dp(14), dp(14), dp(14))
            setBackgroundResource(R.drawable.bg_update_glass)
            addView(TextView(activity).apply {
                text = "اختر صورة"; textSize = 19f; setTextColor(activity.getColor(R.color.text))
            })
            addView(note)
            // The grid gets a fixed 360 dp height so the bottom sheet stays at a stable size
            // however many images there are.
            addView(grid, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(360)))
            addView(Button(activity).apply {
                text = "كل الصور"
                setOnClickListener { close(); onExternal() }
            })
        }
        // The current theme is applied before the dialog shows so no colour flicker is visible.
        ThemeStore.apply(root, ThemeStore.current(activity))
        dialog = Dialog(activity).apply {
            setContentView(root)
            // The identity check lets only the current dialog clear the field and bump the
            // generation; a late dismissal of an older one changes nothing.
            setOnDismissListener { if (dialog === this) { generation++; dialog = null } }
            show()
            window?.apply {
                setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                // The transparent window background lets the glass drawable's edges show, and
                // bottom gravity with full width makes it a sheet.
                setGravity(Gravity.BOTTOM)
                setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            }
        }
        // The first load runs after the dialog is built so the status text view exists.
        load()
    }

    /** Lists up to 60 newest images, then fills their thumbnails one by one off the main thread. */
    private fun load() {
        // Taking a new ticket also makes any older load stop at its next check.
        val ticket = ++generation
        // The loading text appears only on the first load; a refresh keeps the old grid visible
        // until the new list arrives.
        if (uris.isEmpty()) status?.text = "جاري تحميل الصور…"
        val cr = activity.contentResolver
        Thread {
            // A failing query counts as no images, which leads to the empty notice that points at
            // the system picker.
            val found = runCatching { query(cr) }.getOrDefault(emptyList())
            activity.runOnUiThread {
                // A result that arrives after the dialog closed or a newer load started is
                // dropped, so it never overwrites fresher data.
                if (ticket != generation) return@runOnUiThread
                uris.clear(); uris.addAll(found); adapter.notifyDataSetChanged()
                status?.text = if (found.isEmpty()) "مفيش صور على الجهاز. اضغط «كل الصور» لفتح منتقي النظام." else ""
                status?.visibility = if (found.isEmpty()) View.VISIBLE else View.GONE
            }
            // Thumbnails are decoded on the same background thread after the list was posted; each
            // one found triggers its own redraw so the grid fills in gradually.
            for (u in found) {
                if (ticket != generation) return@Thread
                if (thumbs.get(u.toString()) != null) continue
                // A Uri that fails to decode is skipped; its cell stays blank.
                val b = runCatching { thumbnail(cr, u) }.getOrNull() ?: continue
                thumbs.put(u.toString(), b)
                activity.runOnUiThread { if (ticket == generation) adapter.notifyDataSetChanged() }
            }
        }.start()
    }

    /**
     * Newest first by date added, capped at 60 rows; a null cursor gives an empty list.
     */
    private fun query(cr: ContentResolver): List<Uri> {
        val base = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        val out = mutableListOf<Uri>()
        cr.query(base, arrayOf(MediaStore.Images.Media._ID), null, null, "${MediaStore.Images.Media.DATE_ADDED} DESC")?.use { c ->
            while (out.size < 60 && c.moveToNext()) out += ContentUris.withAppendedId(base, c.getLong(0))
        }
        return out
    }

    /**
     * API 29 and later ask the resolver for a 240 by 240 thumbnail; older versions use the
     * deprecated thumbnail store with the row id parsed back out of the Uri.
     */
    private fun thumbnail(cr: ContentResolver, u: Uri): Bitmap? =
        if (Build.VERSION.SDK_INT >= 29) cr.loadThumbnail(u, Size(240, 240), null)
        else @Suppress("DEPRECATION") MediaStore.Images.Thumbnails.getThumbnail(
            cr, ContentUris.parseId(u), MediaStore.Images.Thumbnails.MINI_KIND, null)

    /**
     * Converts dp to pixels with the screen density, truncating; 110 dp at density 2.75 gives 302
     * pixels.
     */
    private fun dp(value: Int) = (value * activity.resources.displayMetrics.density).toInt()
}
