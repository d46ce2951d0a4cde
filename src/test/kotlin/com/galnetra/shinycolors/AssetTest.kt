package com.galnetra.shinycolors

import android.content.Context
import android.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.GameServer
import java.io.File
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class AssetTest : HostTest() {
    @get:Rule
    val served = TemporaryFolder()
    private lateinit var activity: MainActivity
    private lateinit var bridge: NativeBridge

    @Before
    fun start() {
        GameServer.assetDir = served.root
        activity = started()
        bridge = activity.bridge
        GameServer.requests.clear()
    }

    private fun serve(vararg names: String) = names.forEach { name ->
        File(served.root, name).apply { parentFile!!.mkdirs() }.writeText("data of $name")
    }

    private fun manifest(version: String, assets: Map<String, String>) =
        """{"version": "$version", "assets": {${assets.entries.joinToString { "\"${it.key}\": \"${it.value}\"" }}}}"""

    private fun downloadScripts() = activity.scripts().filter { "nativeBridgeForResourceDownload" in it }
        .map { it.removePrefix("javascript:window.nativeBridgeForResourceDownload.") }

    private fun savedVersion() =
        activity.getSharedPreferences("asset_prefs", Context.MODE_PRIVATE).getString("ASSET_VERSION", null)

    private fun download(json: String, end: String) {
        activity.scripts().let { (it as MutableList).clear() }
        bridge.downloadAssets(json)
        awaitMain { downloadScripts().any { it.startsWith(end) } }
    }

    @Test
    fun downloadAssetsFetchesNewAndChangedAssetsInBatchesOfTen() {
        val assets = (0..10).associate { "/img/a$it.png" to "1" } + mapOf("se.m4a" to "1", "bg.mp4" to "1")
        serve(*assets.map { it.key + it.value }.toTypedArray())
        download(manifest("v1", assets), "onComplete")

        assertEquals(listOf("onProgress('0.00');", "onProgress('83.33');", "onProgress('100.00');", "onComplete();"), downloadScripts())
        assertTrue("/assets/bg.mp41" in GameServer.paths().take(10))
        assertEquals(12, GameServer.requests.size)
        assertFalse(File(activity.filesDir, "se.m4a1").exists())
        assertEquals("data of /img/a0.png1", File(activity.filesDir, "/img/a0.png1").readText())
        assertEquals("v1", savedVersion())
        assertTrue(File(activity.filesDir, "assets-map.json").readText().contains("\"/img/a3.png\":\"1\""))

        GameServer.requests.clear()
        download(manifest("v1", assets), "onComplete")
        assertEquals(listOf("onProgress('100.00');", "onComplete();"), downloadScripts())
        assertEquals(emptyList<String>(), GameServer.paths())

        serve("/img/a3.png2")
        download(manifest("v2", assets + ("/img/a3.png" to "2")), "onComplete")
        assertEquals(listOf("/assets/img/a3.png2"), GameServer.paths())
        assertEquals("v2", savedVersion())
    }

    @Test
    fun aMissingAssetGivesOnErrorAndKeepsTheOldVersion() {
        serve("a.png1")
        download(manifest("v1", mapOf("a.png" to "1", "gone.png" to "1")), "onError('failed")
        assertEquals(
            listOf("onProgress('0.00');", "onError('Download error: https://localhost:18443/assets/gone.png1 code: 0');", "onError('failed downloadAssets');"),
            downloadScripts()
        )
        assertEquals(null, savedVersion())
        assertFalse(File(activity.filesDir, "assets-map.json").exists())
    }

    @Test
    fun downloadCancelDuringABatchGivesOnCancelAndSavesNothing() {
        serve("a.png1")
        bridge.downloadAssets(manifest("v1", mapOf("a.png" to "1")))
        // The batch's answers reach the main thread only when it runs, so the batch is still open here.
        while (GameServer.requests.isEmpty()) Thread.sleep(10)
        // The page calls from the bridge thread, so the scripts queue up behind those already sent.
        thread { bridge.downloadCancel() }.join()
        Thread.sleep(300)
        awaitMain { true }
        assertEquals(listOf("onProgress('0.00');", "onCancel();"), downloadScripts())
        assertEquals(null, savedVersion())
        assertFalse(File(activity.filesDir, "assets-map.json").exists())
    }

    private fun load(call: (String) -> Unit, url: String, bridgeName: String): String {
        val sent = activity.scripts().size
        call("""{"responseType": "arraybuffer", "url": "$url", "callbackKey": "key"}""")
        awaitMain { activity.scripts().drop(sent).any { bridgeName in it } }
        return activity.scripts().last { bridgeName in it }.removePrefix("javascript:window.$bridgeName['key'].")
    }

    @Test
    fun loadCallsAnswerFromDiskOrTheServerAndReportFailures() {
        File(activity.filesDir, "/img/c.png").apply { parentFile!!.mkdirs() }.writeText("cached")
        assertEquals("onloadByNative('${Base64.encodeToString("cached".toByteArray(), Base64.NO_WRAP)}');",
            load(bridge::loadImage, "/img/c.png", "nativeBridgeForImages"))
        assertEquals(emptyList<String>(), GameServer.paths())

        serve("d.bin")
        assertEquals("onloadByNative('${Base64.encodeToString("data of d.bin".toByteArray(), Base64.NO_WRAP)}');",
            load(bridge::loadBlob, "d.bin", "nativeBridgeForBlobs"))
        assertEquals(listOf("/assets/d.bin"), GameServer.paths())

        assertEquals("onerrorByNative('Download error: https://localhost:18443/assets/v.mp4 code: 0');",
            load(bridge::loadVideo, "v.mp4", "nativeBridgeForVideos"))

        File(served.root, "page.png").writeText("<!DOCTYPE html>")
        assertEquals("onerrorByNative('Download error: https://localhost:18443/assets/page.png code: 1');",
            load(bridge::loadVideo, "page.png", "nativeBridgeForVideos"))

        GameServer.requests.clear()
        assertEquals("onerrorByNative('Download error: https://localhost:18443/assets/../x.png code: 0');",
            load(bridge::loadImage, "/../x.png", "nativeBridgeForImages"))
        assertEquals(emptyList<String>(), GameServer.paths())
    }

    @Test
    fun releaseResourcesAndRemoveOldAssetsDeleteCachedFiles() {
        serve("a.png1", "b.png1", "c.png1")
        val v1 = manifest("v1", mapOf("a.png" to "1", "b.png" to "1", "c.png" to "1"))
        download(v1, "onComplete")
        val file = { name: String -> File(activity.filesDir, name) }

        bridge.removeOldAssets(v1)
        assertTrue(file("a.png1").exists() && file("b.png1").exists() && file("c.png1").exists())
        bridge.removeOldAssets(manifest("v2", mapOf("a.png" to "1", "b.png" to "2")))
        assertTrue(file("a.png1").exists())
        assertFalse(file("b.png1").exists() || file("c.png1").exists())

        bridge.releaseResources("""["a.png1"]""")
        assertFalse(file("a.png1").exists())
    }
}
