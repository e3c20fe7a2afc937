/*
 * Callback that runs the wrapped record-voice function when invoked.
 */
package app.ping

internal class OpenChatRecordVoice(private val recordVoice: () -> Unit) : () -> Unit {
    override fun invoke() {
        recordVoice()
    }
}
