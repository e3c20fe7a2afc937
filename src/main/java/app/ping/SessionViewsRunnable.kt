package app.ping

import android.view.View
import android.widget.TextView
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/**
 * Runnable that forwards its captured peer name, session, peer, profile holder and views to
 * MainActivity.runSessionViews.
 */
internal class SessionViewsRunnable(
    private val peerName: String,
    private val session: Supa.Session,
    private val peerId: String,
    private val profile: Ref.ObjectRef<JSONObject?>,
    private val activity: MainActivity,
    private val titleView: TextView,
    private val view: View,
    private val statusView: TextView
) : Runnable {
    override fun run() {
        MainActivity.runSessionViews(peerName, session, peerId, profile, activity, titleView, view, statusView)
    }
}
