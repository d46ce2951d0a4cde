package O

/**
 * Headers that ResourceRepository adds to every request, such as the WebView's user agent.
 */
class RequestHeaderStore private constructor() {
    @Volatile
    var headers: Map<String, String> = emptyMap()
        private set

    fun setExtraHeaders(headers: Map<String, String>) {
        this.headers = headers
    }

    companion object {
        val shared = RequestHeaderStore()
    }
}
