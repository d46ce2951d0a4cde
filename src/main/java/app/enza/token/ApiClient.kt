/*
 * Sends one JSON request to a host taken from the param_url string resource and hands the parsed
 * reply to a callback, reporting every failure through the same callback. send builds the URL from
 * that host and the endpoint's path, and writes the parameter map as a JSON body using the
 * endpoint's HTTP method. It then reads one line of the response and lets the endpoint's parse
 * turn it into a map. The call blocks until the response arrives, and both callback methods run on
 * the calling thread.
 */
package app.enza.token

import android.content.Context
import com.galnetra.shinycolors.R
import `fun`.enza.webview.ApiEndpoint
import `fun`.enza.webview.UserAgent
import org.json.JSONObject
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.io.PrintStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableEntryException
import java.security.cert.CertificateException
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

object ApiClient
{
    interface Callback
    {
        // onSuccess may throw any of these exceptions; send catches them and passes them to
        // onError, so one send can reach both methods.
        @Throws(
            IOException::class,
            InvalidAlgorithmParameterException::class,
            InvalidKeyException::class,
            KeyStoreException::class,
            NoSuchAlgorithmException::class,
            NoSuchProviderException::class,
            UnrecoverableEntryException::class,
            CertificateException::class,
            BadPaddingException::class,
            IllegalBlockSizeException::class,
            NoSuchPaddingException::class
        )
        fun onSuccess(data: HashMap<*, *>)
        fun onError(error: Exception)
    }

    fun send(
        context: Context,
        obj: ApiEndpoint,
        parameters: HashMap<*, *>,
        events: Callback
    ) {
        val endpoint = String.format(
            "https://%s/%s",
            context.resources.getString(R.string.param_url),
            obj.path()
        )
        // The parameter map becomes a single JSON object, which is written as the request body.
        val param = JSONObject(parameters).toString()

        var connection: HttpURLConnection? = null
        try {
            connection = URL(endpoint).openConnection() as HttpURLConnection
            connection.requestMethod = obj.httpMethod()
            // Redirects are not followed, so a 3xx reply is itself read as the result.
            connection.instanceFollowRedirects = false

            val userAgent = UserAgent.build("com.example.gameapp", "1.0.155", 255)
            connection.setRequestProperty("User-Agent", userAgent)

            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")

            // Closing the stream ends the body; reading responseCode next sends the request and
            // waits for the status.
            val printStream = PrintStream(connection.outputStream)
            printStream.print(param)
            printStream.close()

            val responseCode = connection.responseCode

            // If the first line of a 503 or 403 body holds enza.maintenance_mode, the call ends with an
            // Exception whose message is enza.maintenance_mode, and the catch below passes it to
            // onError.
            if (responseCode == HttpURLConnection.HTTP_UNAVAILABLE || responseCode == HttpURLConnection.HTTP_FORBIDDEN)
            {
                val res = BufferedReader(InputStreamReader(connection.errorStream, "UTF-8")).readLine()

                if (Regex("enza.maintenance_mode").containsMatchIn(res))
                {
                    connection.disconnect()

                    throw Exception("enza.maintenance_mode")
                }
            }

            // Only the first line of the body is read, so the JSON reply must sit on one line. For
            // a status of 400 or more, including a 503 or 403 that did not match above,
            // HttpURLConnection throws here and the IOException goes to onError.
            val res = BufferedReader(InputStreamReader(connection.inputStream, "UTF-8")).readLine()
            val convertToParams = obj.parse(JSONObject(res))

            events.onSuccess(convertToParams)
            connection.disconnect()
        }
        catch (e: Exception) {
            // Every failure ends here, whether it comes from the connection, the parse or the
            // caller's onSuccess.
            events.onError(e)
        }
        finally {
            // A failure too releases the connection and its stream.
            connection?.disconnect()
        }
    }
}
