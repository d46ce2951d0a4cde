/*
 * Obtains an app token, exchanges it for a user token and stores the user token as a WebView
 * cookie, blocking the caller until the chain ends. fetchAppTokenSync starts a worker thread that
 * runs requestAppToken. Its success runs fetchUserToken, whose success calls setUserCookie and
 * then the caller's onSuccess, while any failure along the way goes to onError instead. The app
 * token is kept encrypted in private shared preferences, so after one success only the UserToken
 * request goes out.
 */
package app.enza.token

import android.content.Context
import android.webkit.CookieManager
import com.galnetra.shinycolors.AdjustTracker
import com.galnetra.shinycolors.KeystoreCipher
import com.galnetra.shinycolors.R
import `fun`.enza.webview.ApiEndpoint
import java.io.IOException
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

class TokenManager(private val context: Context, private val appId: String)
{
    private val prefs = context.getSharedPreferences("enza_token", Context.MODE_PRIVATE)
    /**
     * Key for the encrypted app token, written by saveAppToken and read by loadAppToken.
     */
    private val tokenKey = "APP_TOKEN"

    fun fetchAppTokenSync(onSuccess: () -> Unit, onError: (Exception) -> Unit)
    {
        // ApiClient.send is synchronous, so the whole chain, including the caller's callbacks,
        // runs on this worker thread before join returns.
        val thread = Thread { requestAppToken ({ token -> fetchUserToken(token, onSuccess, onError) }, onError) }

        thread.start()

        try {
            thread.join()
        } catch (e: InterruptedException) {
            onError(e)
        }
    }

    private fun requestAppToken(onToken: (String) -> Unit, onFailure: (Exception) -> Unit) {
        // A cached token skips the AppToken request entirely and is reused on every later call
        // until it is overwritten.
        // A stored token that no longer decrypts ends the chain in onFailure like any other failure.
        val storedToken = try { loadAppToken() } catch (e: Exception) { onFailure(e); return }
        if (storedToken != null) {
            onToken(storedToken)
            return
        }

        val endpoint = ApiEndpoint.create(context.resources.getString(R.string.param_api_spec), "AppToken")
        val params = HashMap<String, String>()
        params["app_id"] = appId
        params["adid"] = AdjustTracker.getAdid()
        params["tracker_name"] = AdjustTracker.getTrackerName()

        ApiClient.send(context, endpoint, params, object : ApiClient.Callback {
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
            override fun onSuccess(data: HashMap<*, *>) {
                // The reply must hold the token as the first element of an array under appToken. A
                // missing key, another type or an empty array throws here, and ApiClient.send
                // routes that to onError and so to onFailure.
                val token = (data["appToken"] as Array<String>)[0]

                // Saving before onToken keeps the token cached even when the UserToken step fails,
                // so a retry only repeats that step.
                saveAppToken(token)
                onToken(token)
            }

            override fun onError(error: Exception) {
                onFailure(error)
            }
        })
    }

    private fun fetchUserToken(appToken: String, onDone: () -> Unit, onFailure: (Exception) -> Unit) {
        val endpoint = ApiEndpoint.create(context.resources.getString(R.string.param_api_spec), "UserToken")
        val params = HashMap<String, String>()
        params["native_app_token"] = appToken

        ApiClient.send(context, endpoint, params, object : ApiClient.Callback {
            override fun onSuccess(data: HashMap<*, *>) {
                // Same shape rule as for appToken: the first element of the array under userToken,
                // with any mismatch ending in onFailure.
                val userToken = (data["userToken"] as Array<String>)[0]
                setUserCookie(userToken)
                onDone()
            }

            override fun onError(error: Exception) {
                onFailure(error)
            }
        })
    }

    private fun loadAppToken(): String? {
        val stored = prefs.getString(tokenKey, null)
        // Returns null when nothing is stored; otherwise the stored value is decrypted with
        // KeystoreCipher.
        return stored?.let { KeystoreCipher.decrypt(it) }
    }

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
    private fun saveAppToken(token: String) {
        // apply makes the value visible in prefs at once but writes it to disk asynchronously.
        prefs.edit().putString(tokenKey, KeystoreCipher.encrypt(token)).apply()
    }

    private fun setUserCookie(userToken: String) {
        val appIdWithSuffix = context.resources.getString(R.string.param_app_id)
        // For example, user token abc gives _enza_app_user_token=abc;path=/;domain= followed by
        // the param_app_id string.
        val cookie = "_enza_app_user_token=$userToken;path=/;domain=$appIdWithSuffix"
        val url = context.resources.getString(R.string.param_cookie_url)

        CookieManager.getInstance().setCookie(url, cookie)
        // flush writes the cookie to persistent storage right away instead of at a later automatic
        // sync.
        CookieManager.getInstance().flush()
    }
}
