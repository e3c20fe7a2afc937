package app.ping

/** One channel and its latest message text. */
data class ChannelRow(val id: String, val title: String, var lastBody: String, var at: String)
