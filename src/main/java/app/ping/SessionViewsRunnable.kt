package app.ping

import android.view.View
import android.widget.TextView
import kotlin.jvm.internal.Ref

/**
 * Runnable that forwards its captured text, session, peer, holder and views to
 * MainActivity.runSessionViews.
 */
internal class SessionViewsRunnable(
    private val text: String,
    private val session: Supa.Session,
    private val peerId: String,
    private val refA: Ref.ObjectRef<*>,
    private val activity: MainActivity,
    private val titleView: TextView,
    private val view: View,
    private val statusView: TextView
) : Runnable {
    override fun run() {
        MainActivity.runSessionViews(text, session, peerId, refA, activity, titleView, view, statusView)
    }
}
