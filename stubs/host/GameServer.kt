/*
 * Stand-in for the game's servers, on this machine: HTTPS on localhost at the port the string
 * resources name, with a certificate for localhost that start() makes this JVM trust. It serves
 * GET /GAME_ID and, to a request with Basic credentials, /cdn/GAME_ID; the AppToken and UserToken
 * endpoints of param_api_spec, which make the tokens (a user token only for an app token it made);
 * and the files of assetDir under /assets/. In maintenance the token endpoints answer 503 with
 * enza.maintenance_mode; when down, every path answers 500.
 */
package stubs

import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.HttpsURLConnection

object GameServer {
    const val PORT = 18443

    @Volatile var gameId: String? = "02"
    @Volatile var maintenance = false
    @Volatile var down = false
    @Volatile var assetDir: File? = null
    val requests = CopyOnWriteArrayList<RecordedRequest>()

    private val appTokens = ConcurrentHashMap.newKeySet<String>()
    private var server: MockWebServer? = null

    @Synchronized
    fun start() {
        if (server != null) return
        val certificate = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()
        val serverSide = HandshakeCertificates.Builder().heldCertificate(certificate).build()
        val clientSide = HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate).build()
        HttpsURLConnection.setDefaultSSLSocketFactory(clientSide.sslSocketFactory())
        server = MockWebServer().apply {
            useHttps(serverSide.sslSocketFactory(), false)
            dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest): MockResponse {
                    requests.add(request)
                    return answer(request)
                }
            }
            start(InetAddress.getByName("localhost"), PORT)
        }
    }

    /** Serving normally again, with no requests recorded. */
    fun reset() {
        gameId = "02"
        maintenance = false
        down = false
        assetDir = null
        requests.clear()
    }

    /** The paths asked for since the last reset, in order. */
    fun paths(): List<String> = requests.map { it.path!! }

    private fun answer(request: RecordedRequest): MockResponse {
        val path = request.path!!.substringBefore('?')
        val basicAuth = request.getHeader("Authorization")?.startsWith("Basic ") == true
        return when {
            down -> status(500)
            path == "/GAME_ID" || (path == "/cdn/GAME_ID" && basicAuth) -> gameId?.let { MockResponse().setBody(it) } ?: status(404)
            path.startsWith("/api/") && maintenance -> status(503).setBody("enza.maintenance_mode")
            path == "/api/app_token" -> {
                if (JSONObject(request.body.clone().readUtf8()).optString("app_id").isEmpty()) return status(400)
                token("appToken", ("app-" + UUID.randomUUID()).also { appTokens.add(it) })
            }
            path == "/api/user_token" -> {
                val appToken = JSONObject(request.body.clone().readUtf8()).optString("native_app_token")
                if (appToken !in appTokens) status(401) else token("userToken", "user-" + UUID.randomUUID())
            }
            path.startsWith("/assets/") -> assetDir?.resolve(path.removePrefix("/assets/"))?.takeIf { it.isFile }
                ?.let { MockResponse().setBody(Buffer().write(it.readBytes())) } ?: status(404)
            else -> status(404)
        }
    }

    /** A token answered as the app reads it: {"name": ["token"]} on one line. */
    private fun token(name: String, token: String) =
        MockResponse().setBody(JSONObject().put(name, JSONArray().put(token)).toString())

    private fun status(code: Int) = MockResponse().setResponseCode(code)
}
