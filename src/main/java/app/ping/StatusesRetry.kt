package app.ping

private class StatusesRetry(
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        activity.showStatuses()
    }
}
