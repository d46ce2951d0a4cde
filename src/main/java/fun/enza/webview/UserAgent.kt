package `fun`.enza.webview

/**
 * The app's user agent, which tells the game's servers which app and version is calling.
 */
object UserAgent {
    fun build(packageName: String, versionName: String, versionCode: Int): String =
        "$packageName/$versionName ($versionCode)"
}
