package app.ping

// Reads a bundled license file from assets/licenses.
internal class LicenseText(
    private val activity: MainActivity,
) : (String) -> CharSequence {
    /**
     * An asset that is missing throws; use closes the reader even when reading fails.
     */
    override fun invoke(name: String): CharSequence = activity.assets.open("licenses/$name")
        .bufferedReader().use { it.readText() }
}
