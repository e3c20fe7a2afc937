/*
 * Shows a full-screen dialog with up to 100 images exchanged between the session user and one
 * peer, laid out in a three-column grid. loadGallery queries the messages on a background thread,
 * then on the UI thread installs an adapter that downloads each cell's image lazily, scales it
 * down and keeps it in a per-load LRU cache. Tapping a cell downloads the full image again and
 * opens a second full-screen viewer. Tapping the status line reruns loadGallery, which builds a
 * fresh cache and adapter. Every view change is posted back through runOnUiThread.
 */
package app.ping

import android.app.Activity
import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.Color
import android.util.LruCache
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import java.util.Collections
import java.util.LinkedHashSet

object SharedGallery {
    fun show(a: Activity, s: Supa.Session, peer: String) {
        val dialog = Dialog(a, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        val root = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; layoutDirection = View.LAYOUT_DIRECTION_RTL; setBackgroundResource(R.drawable.bg_wallpaper) }
        val back = TextView(a).apply { text = "← الصور المشتركة"; textSize = 23f; setPadding(24, 24, 24, 24); setTextColor(a.getColor(R.color.text)); setOnClickListener { dialog.dismiss() } }
        val status = TextView(a).apply { text = "جاري التحميل…"; textSize = 14f; setPadding(24, 8, 24, 16); setTextColor(a.getColor(R.color.text_dim)) }
        val grid = GridView(a).apply { numColumns = 3; horizontalSpacing = 8; verticalSpacing = 8; stretchMode = GridView.STRETCH_COLUMN_WIDTH }
        root.addView(back); root.addView(status); root.addView(grid, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f)); dialog.setContentView(root); dialog.show()

        fun loadGallery() {
            status.text = "جاري التحميل…"
            Thread {
                try {
                    // Only rows with a non-null media_path qualify, sent in either direction
                    // between the two users, newest first, capped at 100.
                    val rows = Supa.list("messages", "select=id,media_path,body&media_path=not.is.null&or=(and(sender.eq.${s.userId},recipient.eq.$peer),and(sender.eq.$peer,recipient.eq.${s.userId}))&order=created_at.desc&limit=100", s)
                    a.runOnUiThread {
                        status.text = if (rows.length() == 0) "لسه مفيش صور مشتركة" else "${rows.length()} صورة، آخر ١٠٠ صورة كحد أقصى"
                        // Capacity is counted in KB through sizeOf, so about 4 MB. A 400x300
                        // ARGB_8888 thumbnail is 480000 bytes, or 468 KB, so about eight fit.
                        // coerceAtLeast(1) stops tiny bitmaps from weighing zero.
                        val cache = object : LruCache<String, Bitmap>(4 * 1024) { override fun sizeOf(k: String, v: Bitmap) = (v.byteCount / 1024).coerceAtLeast(1) }
                        // Holds the paths whose downloads are in flight, so a rebound cell does
                        // not start a second download. It is synchronized because worker threads
                        // remove entries.
                        val loading = Collections.synchronizedSet(LinkedHashSet<String>())
                        grid.adapter = object : BaseAdapter() {
                            override fun getCount() = rows.length(); override fun getItem(p: Int) = rows.getJSONObject(p); override fun getItemId(p: Int) = getItem(p).getLong("id")
                            override fun getView(p: Int, old: View?, parent: ViewGroup): View {
                                val item = getItem(p); val path = item.getString("media_path")
                                // Recycled ImageViews are reused, and only new ones get the 112 dp
                                // height and crop settings.
                                val image = (old as? ImageView) ?: ImageView(a).apply { layoutParams = AbsListView.LayoutParams(MATCH_PARENT, (112 * resources.displayMetrics.density).toInt()); scaleType = ImageView.ScaleType.CENTER_CROP; setBackgroundColor(a.getColor(R.color.card)) }
                                // The tag records which path the view now shows, so a late result
                                // for a recycled view is dropped. Passing a null cache hit clears
                                // the stale image.
                                image.tag = path; image.setImageBitmap(cache[path]); image.contentDescription = "صورة مشتركة ${p + 1}، اضغط للعرض الكامل"
                                // The path leaves the loading set after success or failure, so a
                                // failed image is retried the next time its cell is bound.
                                if (cache[path] == null && loading.add(path)) Thread { runCatching { PrivateMedia.bitmap(PrivateMedia.download("media", path, s)) }.onSuccess { bmp ->
                                    val small = Bitmap.createScaledBitmap(bmp, (bmp.width * (400f / bmp.width.coerceAtLeast(bmp.height))).toInt().coerceAtLeast(1), (bmp.height * (400f / bmp.width.coerceAtLeast(bmp.height))).toInt().coerceAtLeast(1), true)
                                    cache.put(path, small); a.runOnUiThread { if (image.tag == path) image.setImageBitmap(small) }
                                }.onFailure { a.runOnUiThread { status.text = "بعض الصور غير متاحة. اضغط لإعادة التحميل." } }; loading.remove(path) }.start()
                                return image
                            }
                        }
                        grid.setOnItemClickListener { _, _, pos, _ ->
                            status.text = "جاري فتح الصورة…"
                            // Opening a cell downloads the full image again instead of using the
                            // thumbnail cache.
                            Thread { runCatching { PrivateMedia.bitmap(PrivateMedia.download("media", rows.getJSONObject(pos).getString("media_path"), s)) }.onSuccess { bitmap ->
                                a.runOnUiThread { status.text = "${rows.length()} صورة"
                                    val viewer = Dialog(a, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
                                    viewer.setContentView(LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; addView(TextView(a).apply { text = "إغلاق ×"; setTextColor(Color.WHITE); textSize = 20f; setPadding(24,24,24,24); setOnClickListener{viewer.dismiss()} }); addView(ImageView(a).apply { setImageBitmap(bitmap); scaleType = ImageView.ScaleType.FIT_CENTER }, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f)) })
                                    viewer.show()
                                }
                            }.onFailure { a.runOnUiThread { status.text = "تعذر فتح الصورة، جرّب تاني" } } }.start()
                        }
                    }
                } catch (e: Exception) { a.runOnUiThread { status.text = "تعذر تحميل المعرض. اضغط هنا لإعادة المحاولة." } }
            }.start()
        }
        // Tapping the status line reloads the gallery
        status.setOnClickListener { loadGallery() }
        // The first load runs as soon as the dialog is shown.
        loadGallery()
    }
}
