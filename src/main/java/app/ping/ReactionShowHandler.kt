/*
 * Wraps ReactionsController.show as a function value that takes a message.
 */
package app.ping

class ReactionShowHandler(private val reactions: ReactionsController) : (Msg) -> Unit {

    override fun invoke(msg: Msg) = reactions.show(msg)
}
