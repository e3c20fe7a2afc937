package app.ping

/** One chat message as shown to me; kind is "text", "media" or "audio". */
data class Msg(val id: Long, val mine: Boolean, val body: String, val kind: String = "text", val mediaPath: String? = null,
               val audioPath: String? = null, val audioSeconds: Int = 0, val time: String = "", val readAt: String? = null, val replyTo: Long? = null)
