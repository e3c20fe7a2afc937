/*
 * Re-runs the activity's showStatuses each time it is invoked.
 */
package app.ping

internal class MyStatusesRetry(
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        activity.showStatuses()
    }
}
