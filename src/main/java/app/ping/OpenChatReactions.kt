/*
 * Callback that shows the reactions UI for one captured message.
 */
package app.ping

internal class OpenChatReactions(
    private val controller: ReactionsController,
    private val msg: Msg
) : () -> Unit {
    override fun invoke() {
        controller.show(msg)
    }
}
