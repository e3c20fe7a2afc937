/*
 * Passes a picked image URI to the activity's photo preview, tagged "media" for peerId, with an
 * OpenChatUpsert built from the chat adapter.
 */
package app.ping

import android.net.Uri

class PhotoPickedHandler(private val activity: MainActivity, private val session: Supa.Session,
        private val peerId: String, private val adapter: ChatAdapter, private val me: String) : (Uri) -> Unit {

    override fun invoke(uri: Uri) = activity.photos.preview(uri, session, "media", peerId, OpenChatUpsert(adapter, me, activity))
}
