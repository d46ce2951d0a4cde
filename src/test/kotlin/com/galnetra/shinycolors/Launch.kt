package com.galnetra.shinycolors

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.webkit.WebView
import android.widget.TextView
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import stubs.GameServer

private val launched = mutableListOf<ActivityController<*>>()

/** A screen launched as the phone launches it, the pages of its WebView finishing as they load. */
fun <A : Activity> launch(screen: Class<A>, intent: Intent?, webView: A.() -> WebView): ActivityController<A> {
    val controller = Robolectric.buildActivity(screen, intent).create().also { launched.add(it) }
    shadowOf(controller.get().webView()).performSuccessfulPageLoadClientCallbacks()
    return controller.start().postCreate(null).resume().visible()
}

/** MainActivity launched as the phone launches it. */
fun launch(intent: Intent? = null) = launch(MainActivity::class.java, intent) { binding.webView }

/** Destroys what a test launched, so that no receiver of it hears the next test's broadcasts. */
fun closeActivities() {
    launched.forEach { if (!it.get().isDestroyed) it.destroy() }
    launched.clear()
}

/** MainActivity once start-up has loaded its first page. */
fun started(intent: Intent? = null): MainActivity =
    launch(intent).get().also { activity -> awaitMain { activity.binding.webView.url != null } }

fun MainActivity.scripts(): List<String> = ScriptRecorder.scripts(binding.webView)

fun request(path: String): RecordedRequest = GameServer.requests.first { it.path == path }

fun RecordedRequest.json() = JSONObject(body.clone().readUtf8())

fun awaitDialog(): Dialog {
    awaitMain { ShadowDialog.getLatestDialog()?.isShowing == true }
    return ShadowDialog.getLatestDialog()
}

fun Dialog.text(id: Int): String = findViewById<TextView>(id).text.toString()

/** The page's window.androidNative. */
val MainActivity.bridge get() = shadowOf(binding.webView).getJavascriptInterface("androidNative") as NativeBridge

/** A test against the stand-ins: the game's servers serving normally, what it launched destroyed after it. */
abstract class HostTest {
    @Before
    fun host() {
        startHost()
        GameServer.reset()
    }

    @After
    fun close() = closeActivities()
}
