package app.ping

/** Owners and admins may always post; members may post only in groups. */
object ChannelPolicy {
    /**
     * Unknown or null roles can never post, whatever the kind.
     */
    fun canPost(kind: String?, role: String?): Boolean =
        role == "owner" || role == "admin" || (kind == "group" && role == "member")
}
