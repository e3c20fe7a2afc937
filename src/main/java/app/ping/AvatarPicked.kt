/*
 * Hands the picked image URI, with the session and "avatars", to the activity's photos preview;
 * its callback calls AvatarUi.invalidate for the user, shows a saved notice and reloads the
 * profile photo.
 */
package app.ping

import android.net.Uri
import android.view.View
import android.widget.TextView

internal class AvatarPicked(
    private val activity: MainActivity,
    private val session: Supa.Session,
    private val profileStatus: TextView,
    private val v: View,
) : (Uri) -> Unit {
    override fun invoke(uri: Uri) {
        activity.photos.preview(
            uri, session, "avatars",
        ) {
            AvatarUi.invalidate(session.userId, session.userId)
            profileStatus.text = "تم حفظ صورة البروفايل"
            profileStatus.visibility = View.VISIBLE
            // Reloads from the current view so the new image replaces the old one.
            activity.loadAvatar(
                v.findViewById(R.id.profile_photo),
                session.userId, session,
            )
        }
    }
}
