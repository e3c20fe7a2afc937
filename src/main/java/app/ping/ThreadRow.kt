package app.ping

/** صف ثريد في قائمة المحادثات. */
data class ThreadRow(val peerId: String, var name: String, var lastBody: String, var at: String)
