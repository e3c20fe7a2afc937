/*
 * Re-runs the activity's showFriends each time it is invoked.
 */
package app.ping

internal class FriendsRetry(
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        activity.showFriends()
    }
}
