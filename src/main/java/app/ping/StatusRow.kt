package app.ping

/** صف واحد من الحالات. */
data class StatusRow(
    val author: String,   // مفتاح المؤلِّف
    val name: String,     // الاسم المعروض
    val body: String,
    val bg: String,
    val at: String,
    val id: Long = 0,
    val mine: Boolean = false, // حالتي؟
)
