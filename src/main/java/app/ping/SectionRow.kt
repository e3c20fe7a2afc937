package app.ping

/** A header row between groups of users in SearchAdapter's list. */
data class SectionRow(val label: String)
