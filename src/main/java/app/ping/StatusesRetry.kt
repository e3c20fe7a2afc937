/*
 * Calls the activity's showStatuses again on every invocation.
 */
package app.ping

internal class StatusesRetry(
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        activity.showStatuses()
    }
}
