package com.galnetra.shinycolors

import android.app.Dialog
import android.content.Intent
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

/** MainActivity launched as the phone launches it, its pages finishing as they load. */
fun launch(intent: Intent? = null): ActivityController<MainActivity> {
    val controller = Robolectric.buildActivity(MainActivity::class.java, intent).create().tracked()
    shadowOf(controller.get().binding.webView).performSuccessfulPageLoadClientCallbacks()
    return controller.start().postCreate(null).resume().visible()
}

/** Destroys what a test launched, so that no receiver of it hears the next test's broadcasts. */
fun closeActivities() {
    launched.forEach { if (!it.get().isDestroyed) it.destroy() }
    launched.clear()
}

fun <T : ActivityController<*>> T.tracked(): T = also { launched.add(it) }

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
