/*
 * Builds two display-only update dialogs on the shared dialog_update_glass layout. The first
 * offers a new version and states its download size. The second shows download progress and hands
 * its bar and label back so the caller can drive them. Both get their dialog and inflated view
 * from build, fill that view, and then call show. Every action reaches the caller only through the
 * callbacks it passes in.
 */
package app.ping

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.text.BidiFormatter
import android.text.TextDirectionHeuristics
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView

/**
 * حوارات التحديث عرض-فقط بخلفية زجاجية.
 * يعتمد على [UpdateChecker] فقط لتنسيق الحجم.
 */
object UpdateGlass {

    private fun build(a: Activity): Pair<Dialog, View> {
        val d = Dialog(a)
        val v = a.layoutInflater.inflate(R.layout.dialog_update_glass, null)
        d.setContentView(v)
        return d to v
    }

    /** يعرض الحوار بعرض محدود، مع تعتيم الخلفية وتمويهها على API 31+. */
    private fun show(a: Activity, d: Dialog) {
        d.show()
        d.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // The width is 92% of the screen, capped at 520dp. For example, a 1080px screen at density
        // 3 gives min(993, 1560) = 993px.
        val w = minOf((a.resources.displayMetrics.widthPixels * 0.92).toInt(), (520 * a.resources.displayMetrics.density).toInt())
        d.window?.setLayout(w, WindowManager.LayoutParams.WRAP_CONTENT)
        d.window?.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        // Blur is requested only on API 31 (S) and later. Older versions get just the dim.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            d.window?.addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND)
            d.window?.attributes?.apply {
                blurBehindRadius = 28
                d.window?.attributes = this
            }
            d.window?.setBackgroundBlurRadius(28)
        }
        // The dim amount is set last, on attributes fetched again after any blur change.
        d.window?.attributes?.let {
            it.dimAmount = 0.58f
            d.window?.attributes = it
        }
    }

    /** إشعار إصدار جديد مع حجم الإضافات أو حجم التحميل الكامل. */
    fun offer(a: Activity, latest: UpdateChecker.Latest, onUpdate: () -> Unit): Dialog {
        val (d, v) = build(a)
        // The version name is wrapped as left-to-right text so it reads in order inside the Arabic
        // subtitle.
        val safeName = BidiFormatter.getInstance(true).unicodeWrap(latest.name, TextDirectionHeuristics.LTR)
        // With no size, the subtitle shows only the version. Otherwise it shows the selected
        // delta's size against the full size, or the full size alone when nothing is selected.
        val sizeLine = if (latest.size > 0) {
            val selected = latest.selected
            if (selected != null) {
                val delta = UpdateChecker.formatSize(selected.size)
                val full = UpdateChecker.formatSize(latest.size)
                "\nتنزيل الإضافات فقط: $delta بدل $full. بدون تحميل كامل تلقائي عند الفشل."
            } else {
                "\nتحميل كامل: ${UpdateChecker.formatSize(latest.size)}. لا تتوفر إضافات مطابقة لنسختك الحالية."
            }
        } else ""
        v.findViewById<TextView>(R.id.update_subtitle).text = "الإصدار $safeName$sizeLine"
        v.findViewById<TextView>(android.R.id.message).text = latest.notes.ifBlank { "تحسينات جديدة للتطبيق" }
        // Confirm dismisses the dialog before calling onUpdate. The second button only dismisses.
        v.findViewById<Button>(android.R.id.button1).setOnClickListener {
            d.dismiss(); onUpdate()
        }
        v.findViewById<Button>(android.R.id.button2).setOnClickListener { d.dismiss() }
        show(a, d)
        return d
    }

    data class Progress(val dialog: Dialog, val bar: ProgressBar, val label: TextView)

    /** حوار تقدّم التحميل مع زر إلغاء. */
    fun progress(a: Activity, latest: UpdateChecker.Latest, onCancel: () -> Unit): Progress {
        val (d, v) = build(a)
        v.findViewById<TextView>(R.id.update_title).text = "جاري تحميل التحديث"
        val safeName = BidiFormatter.getInstance(true).unicodeWrap(latest.name, TextDirectionHeuristics.LTR)
        v.findViewById<TextView>(R.id.update_subtitle).text = "الإصدار $safeName"
        v.findViewById<TextView>(android.R.id.message).text =
            "تقدر تلغي التحميل. هنراجع سلامة الملف قبل فتح شاشة التثبيت."
        val bar = v.findViewById<ProgressBar>(R.id.update_progress)
        bar.visibility = View.VISIBLE
        /**
         * The bar starts indeterminate and the label says it is connecting. The caller updates
         * both through the returned Progress.
         */
        bar.isIndeterminate = true
        val lbl = v.findViewById<TextView>(R.id.update_progress_label)
        lbl.visibility = View.VISIBLE
        lbl.text = "جاري الاتصال…"
        v.findViewById<Button>(android.R.id.button1).visibility = View.GONE
        v.findViewById<Button>(android.R.id.button2).setOnClickListener {
            onCancel()
            d.dismiss()
        }
        /**
         * Outside taps do not close the dialog. A back press still cancels it and reaches onCancel
         * through the cancel listener, while the cancel button calls onCancel itself before
         * dismissing.
         */
        d.setCanceledOnTouchOutside(false)
        d.setOnCancelListener { onCancel() }
        show(a, d)
        return Progress(d, bar, lbl)
    }
}
