/*
 * Checks MainActivity's start-up against stubs.GameServer on localhost:18443: the game id fetch,
 * the app token and user token requests, the user-token cookie and the home URL in the web view.
 * Tests set GameServer flags before starting to force failures (gameId null, maintenance, down).
 * They read the recorded requests afterwards through request() and GameServer.paths(). One test
 * reopens the activity to show that a stored, encrypted app token lets the second start skip
 * /api/app_token. Another seeds bytes under that preference key that no stored key can decrypt.
 */
package com.galnetra.shinycolors

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.util.Base64
import android.view.View
import android.webkit.CookieManager
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.GameServer

@RunWith(RobolectricTestRunner::class)
class StartupTest : HostTest() {
    /**
     * The home URL the activity loads; the deep-link test shows that a link is followed only when
     * its target starts with exactly this scheme, host and port.
     */
    private val home = "https://localhost:18443"

    @Test
    fun startSignsInAndLoadsTheHomeUrl() {
        val activity = started()
        assertEquals(home, activity.binding.webView.url)
        assertEquals(View.VISIBLE, activity.binding.webView.visibility)
        assertEquals(View.VISIBLE, activity.binding.loadingView.visibility)

        // The order is fixed: the game id first, then the app token, then the user token, which
        // GameServer issues only for an app token it made itself.
        assertEquals(listOf("/GAME_ID", "/api/app_token", "/api/user_token"), GameServer.paths())
        assertEquals(activity.binding.webView.settings.userAgentString, request("/GAME_ID").getHeader("User-Agent"))
        val appTokenRequest = request("/api/app_token")
        assertEquals("POST", appTokenRequest.method)
        assertEquals("02", appTokenRequest.json().getString("app_id"))
        assertEquals(AdjustTracker.getAdid(), appTokenRequest.json().getString("adid"))
        assertEquals(AdjustTracker.getTrackerName(), appTokenRequest.json().getString("tracker_name"))
        val appToken = request("/api/user_token").json().getString("native_app_token")
        assert(appToken.startsWith("app-"))
        assert(CookieManager.getInstance().getCookie(home).startsWith("_enza_app_user_token=user-"))

        // The app token is kept encrypted, so the next start asks for the user token alone.
        val stored = activity.getSharedPreferences("enza_token", Context.MODE_PRIVATE).getString("APP_TOKEN", null)!!
        assertNotEquals(appToken, stored)
        assertEquals(appToken, KeystoreCipher.decrypt(stored))
        // Closing the activity and clearing the server's record before starting again lets paths()
        // show only what the second start asked for.
        closeActivities()
        GameServer.reset()
        started()
        assertEquals(listOf("/GAME_ID", "/api/user_token"), GameServer.paths())
        assertEquals(appToken, request("/api/user_token").json().getString("native_app_token"))
    }

    @Test
    fun aFailedGameIdFetchGivesGameId01() {
        GameServer.gameId = null
        started()
        // With no game id served (GameServer answers 404), the app sends app_id 01 instead of the
        // served 02.
        assertEquals("01", request("/api/app_token").json().getString("app_id"))
    }

    @Test
    fun maintenanceShowsItsTitleAndOkStartsAgain() {
        GameServer.maintenance = true
        val activity = launch().get()
        val dialog = awaitDialog() as AlertDialog
        assertEquals(activity.getString(R.string.cs_alert_maintenance), dialog.text(androidx.appcompat.R.id.alertTitle))
        // The dialog comes up before any page is loaded, so the URL stays null until the neutral
        // button restarts the sign-in.
        assertEquals(null, activity.binding.webView.url)

        GameServer.maintenance = false
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        awaitMain { activity.binding.webView.url != null }
        assertEquals(home, activity.binding.webView.url)
    }

    @Test
    fun anotherFailureShowsTheCommonError() {
        GameServer.down = true
        val activity = launch().get()
        val dialog = awaitDialog()
        assertEquals(activity.getString(R.string.cs_error_common_title), dialog.text(androidx.appcompat.R.id.alertTitle))
        assertEquals(activity.getString(R.string.cs_error_common_description), dialog.text(android.R.id.message))
    }

    @Test
    fun aStoredAppTokenThatNoLongerDecryptsShowsTheCommonError() {
        // As when the key store lost the key that the token was encrypted with.
        RuntimeEnvironment.getApplication().getSharedPreferences("enza_token", Context.MODE_PRIVATE).edit()
            .putString("APP_TOKEN", Base64.encodeToString(ByteArray(28), Base64.NO_WRAP)).commit()
        // The seeded value was never produced by KeystoreCipher, so decrypting it fails and
        // start-up shows the common error instead of requesting a new app token.
        val activity = launch().get()
        assertEquals(activity.getString(R.string.cs_error_common_title), awaitDialog().text(androidx.appcompat.R.id.alertTitle))
    }

    @Test
    fun aDeepLinkToTheHomeServerIsLoadedAndOthersAreIgnored() {
        fun loadedFor(link: String): String? {
            closeActivities()
            return started(Intent(Intent.ACTION_VIEW, Uri.parse(link))).binding.webView.url
        }
        // Only a link with host sc-host-prefix whose query starts with the https home URL is
        // loaded; another host, plain http or another port all fall back to the home URL.
        assertEquals("$home/event?id=1", loadedFor("app://sc-host-prefix?$home/event?id=1"))
        assertEquals(home, loadedFor("app://other-host?$home/event"))
        assertEquals(home, loadedFor("app://sc-host-prefix?http://localhost:18443/event"))
        assertEquals(home, loadedFor("app://sc-host-prefix?https://localhost:9999/event"))
    }
}
