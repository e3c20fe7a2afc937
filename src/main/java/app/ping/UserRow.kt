package app.ping

/** عنصر مستخدم: المعرّف والاسم والمعرّف المختصر وحالة العلاقة ومعرّفها. */
data class UserRow(
    val uid: String, val name: String, val handle: String,
    var state: FriendState, var fid: Long
)
