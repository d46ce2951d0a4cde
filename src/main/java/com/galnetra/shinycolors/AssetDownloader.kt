/*
 * Keeps a local copy of the assets listed in a manifest of asset paths and versions, stored under
 * the app's files directory, and reports progress to the web page by calling
 * `window.nativeBridgeForResourceDownload` through `activity.runScript`. `startDownload` compares
 * the manifest version with the one saved in shared preferences and queues each changed asset as
 * its path with the version appended. It then drains the queue in batches on a lazily started
 * coroutine with its own thread, and each batch waits for every `loadAsset` callback. The asset
 * map file and version are written only if that coroutine is still active at the end, so
 * `cancelDownload` or `failDownload` keeps the previous version. `downloading` and `job` are the
 * state the public methods share.
 */
package com.galnetra.shinycolors

import android.content.Context
import android.util.Base64
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.result.Result
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.newSingleThreadContext
import kotlinx.coroutines.suspendCancellableCoroutine

class AssetDownloader(private val activity: MainActivity) {
    /**
     * Set by `startDownload` before queuing work and cleared by the finishing coroutine,
     * `cancelDownload` or `failDownload`; while true, `startDownload` returns at once without any
     * page callback.
     */
    var downloading:Boolean = false
        private set
    /**
     * The current download coroutine; `cancelDownload` and `failDownload` set it to null after
     * cancelling it.
     */
    var job: Job? = null
        private set

    /**
     * Returns the version saved by `storeVersion`; `startDownload` and `removeOutdatedAssets`
     * compare it with an incoming manifest version to skip all work.
     */
    private fun getSavedVersion(): String {
        return activity.getSharedPreferences("asset_prefs", Context.MODE_PRIVATE)
            .getString("ASSET_VERSION", "")!!
    }

    /**
     * Loads the path-to-version map saved by `writeAssetMap`; with no file it returns an empty
     * map, so every manifest entry counts as changed. The raw `Map` adapter is cast to string keys
     * and values, which matches what `writeAssetMap` writes.
     */
    private fun readAssetMap(): Map<String, String> {
        val assetsMap = File(activity.filesDir, "assets-map.json")

        if (!assetsMap.exists()) return emptyMap()

        val json = assetsMap.readText()
        val moshi = Moshi.Builder().build()
        val mapAdapter: JsonAdapter<Map<String, String>> = moshi.adapter(Map::class.java) as JsonAdapter<Map<String, String>>

        return mapAdapter.fromJson(json)!!
    }

    /**
     * Returns the file only if its canonical path lies strictly inside the canonical files
     * directory. With base `/d/files`, the url `img/a.png` gives `/d/files/img/a.png`, while
     * `../x`, the directory itself and a sibling such as `/d/files2` give null.
     */
    private fun assetFile(url: String): File? {
        val base = activity.filesDir.canonicalFile
        val file = File(base, url).canonicalFile
        return if (file.path.startsWith(base.path + File.separator)) file else null
    }

    /**
     * Callers pass the asset path with its version appended, the same name `startDownload` stores
     * files under; paths outside the files directory are ignored.
     */
    private fun deleteFile(url: String) {
        val file = assetFile(url) ?: return
        if (file.exists()) file.delete()
    }

    /**
     * Called only after a whole download has succeeded; `apply` writes the change asynchronously.
     */
    private fun storeVersion(version: String) {
        val prefs = activity.getSharedPreferences("asset_prefs", Context.MODE_PRIVATE)
        val editor = prefs.edit()
        editor.putString("ASSET_VERSION", version)
        editor.apply()
    }

    /**
     * Saves the manifest's full map, including the m4a entries that were skipped, as the baseline
     * for the next comparison.
     */
    private fun writeAssetMap(assets: Map<String, String>) {
        val assetsMap = File(activity.filesDir, "assets-map.json")
        if (assetsMap.exists()) assetsMap.delete()

        val moshi = Moshi.Builder().build()
        val mapAdapter = moshi.adapter(Map::class.java) as JsonAdapter<Map<String, String>>
        val json = mapAdapter.toJson(assets)
        assetsMap.writeText(json)
    }

    /**
     * Does nothing unless a job is running; otherwise it cancels the job, clears the state and
     * tells the page the download was cancelled.
     */
    fun cancelDownload() {
        if (job != null && job!!.isActive) {
            job!!.cancel()
            // Cancelling makes the running coroutine's final isActive check fail, so the map and
            // version are not saved.
            job = null
            downloading = false
            activity.runScript(
                "javascript:window.nativeBridgeForResourceDownload.onCancel();",
            )
        }
    }

    fun startDownload(req: NativeBridge.AssetManifest) {
        // `multipleLoadCounter` counts the assets finished across all batches, and
        // `multipleLoadNum` is the batch size.
        var multipleLoadCounter = 0 //大量ローディング用
        val multipleLoadNum = 10 //その並列数

        if (downloading) return

        // The manifest version is already stored, so report 100% and completion without touching
        // any files.
        if (req.version == getSavedVersion()) {
            activity.runScript(
                String.format(
                    "javascript:window.nativeBridgeForResourceDownload.onProgress('%.2f');",
                    100.0
                ),
            )
            activity.runScript(
                "javascript:window.nativeBridgeForResourceDownload.onComplete();",
            )
            return
        }

        downloading = true
        val savedAssets = readAssetMap()

        val arrayDownloadUrlAssetMultipleLoad = mutableListOf<String>()

        // Skips m4a entries and entries whose saved version matches. Mp4 entries go to the front
        // of the queue so they load first. Each entry is the path with the version appended, so
        // `bg/a.mp4` at version `3` becomes `bg/a.mp43`, which serves as both the request path and
        // the local file name.
        for ((assetUrl, assetVersion) in req.assets) {
            val extension: String = assetUrl.substringAfterLast(".")

            val isSe: Boolean = extension == "m4a"
            val isBg: Boolean = extension == "mp4"
            if (savedAssets[assetUrl] == assetVersion || isSe) {
                continue
            }

            if (isBg) {
                arrayDownloadUrlAssetMultipleLoad.add(0, assetUrl + assetVersion)
            }
            else {
                arrayDownloadUrlAssetMultipleLoad.add(assetUrl + assetVersion)
            }
        }

        // Fixed before the queue drains and used as the progress divisor. When it is 0 the loop
        // never runs, so no division happens and the coroutine goes straight to saving.
        val assetNum = arrayDownloadUrlAssetMultipleLoad.size

        // A cancelled earlier job fails its `isActive` checks, so it neither saves nor clears
        // `downloading`.
        job?.cancel()
        val downloadThread = newSingleThreadContext("downloadThread")
        // Started only once job holds it, so the coroutine never reads an older job.
        job = GlobalScope.launch(downloadThread, CoroutineStart.LAZY) {

        try {
            while (arrayDownloadUrlAssetMultipleLoad.size > 0) {
                // For example, 20 of 50 assets done gives 40.0, sent to the page as `40.00`.
                val progress: Double = multipleLoadCounter * 100.0 / assetNum
                println("progress = ${progress} multipleLoadCounter = ${multipleLoadCounter} assetNum = ${assetNum}")
                activity.runScript(
                            String.format(
                                "javascript:window.nativeBridgeForResourceDownload.onProgress('%.2f');",
                                progress
                            ),
                        )
                // Takes at most ten per batch: 23 queued assets load as 10, 10 and 3.
                val loadNum = if (arrayDownloadUrlAssetMultipleLoad.size < multipleLoadNum) {arrayDownloadUrlAssetMultipleLoad.size} else {multipleLoadNum}
                // Suspends until the batch finishes and resumes with `loadNum`, which is added to
                // the counter. The first error resumes with an exception instead, which ends the
                // loop.
                multipleLoadCounter += suspendCancellableCoroutine<Int> { continuation ->
                    // Cached assets call back on this thread and downloaded ones on the main thread.
                    val counter = AtomicInteger()

                    for (i in 0 until loadNum) {
                        // Removes from the front, so the mp4 entries placed there load first.
                        val assetName = arrayDownloadUrlAssetMultipleLoad.removeAt(0)

                        // `isNeedsData` false skips Base64 encoding, and `shouldCache` true makes
                        // a failed save count as an error.
                        loadAsset(NativeBridge.LoadRequest(responseType = "arraybuffer", url = assetName, callbackKey = assetName), false, true) {_: String, _: String, downloadError: String? -> //multipleload asset
                            if (downloadError != null) {
                                // Only the first error reaches the page and fails the batch; later
                                // errors find the continuation finished and are dropped.
                                if (continuation.isActive) {
                                    activity.runScript(
                                        String.format(
                                            "javascript:window.nativeBridgeForResourceDownload.onError('%s');",
                                            downloadError,
                                        ),
                                    )
                                    continuation.resumeWithException(Exception())
                                }
                            }
                            // Counts every callback, failed or not; the last of `loadNum`
                            // callbacks resumes the batch if no error already did.
                            if (counter.incrementAndGet() == loadNum) {
                                if (continuation.isActive) {
                                    continuation.resume(loadNum)
                                }
                            }
                        }
                    }
                }
            }
        } catch (_: Exception) {
            // failDownload cancels the job, so the completion block below is skipped and the old
            // version stays stored. A cancelled coroutine leaves job, which may be a newer one, alone.
            if (isActive) failDownload("failed downloadAssets")
        }

        // Reached after the loop or the catch block, and runs only when the job was not cancelled.
        if (isActive) {
            writeAssetMap(req.assets)
            storeVersion(req.version)
            activity.runScript(
                String.format(
                    "javascript:window.nativeBridgeForResourceDownload.onProgress('%.2f');",
                    100.0
                ),
            )
            activity.runScript(
                "javascript:window.nativeBridgeForResourceDownload.onComplete();",
            )
        }

        // A cancelled job leaves `downloading` to `cancelDownload`, `failDownload` or the newer
        // job.
        if (isActive) downloading = false
        }
        // Registered before `start`, so the dedicated thread is closed however the job ends.
        job!!.invokeOnCompletion { downloadThread.close() }
        job!!.start()
    }

    /**
     * Acts only while a job is running: it cancels the job, clears the state and passes
     * `errorMessage` to the page's `onError`.
     */
    fun failDownload(errorMessage: String) {
        if (job?.isActive == true) {
            job?.cancel()
            job = null
            downloading = false
            activity.runScript(
                String.format(
                    "javascript:window.nativeBridgeForResourceDownload.onError('%s');",
                    errorMessage,
                ),
            )
        }
    }

    /**
     * Builds the URL from the `resourcesBaseUrl` resource, adding `/` only when `req.url` has
     * none, so `a.png` becomes base + `/a.png` but `img/a.png` becomes base + `img/a.png`. The
     * callback gets the key, Base64 data or an empty string, and an error message or null.
     */
    fun loadAsset(req:NativeBridge.LoadRequest, isNeedsData:Boolean, shouldCache:Boolean, callback:(callbackKey:String, downloadData:String, downloadError:String?) -> Unit) {
        val urlPrefix = if (req.url.contains('/')) "" else "/"
        val url = activity.getString(R.string.resourcesBaseUrl) + urlPrefix + req.url
        val file = assetFile(req.url)

        // A path outside the files directory is reported as code 0 without any request.
        if (file == null) {
            callback(req.callbackKey, "", "Download error: " + url + " code: 0")
            return
        }

        // A cached file is answered at once on the caller's thread, and its bytes are read only
        // when data is needed.
        if (file.exists()) {
            println("asset from cache: " + url)
            val response = if (isNeedsData) Base64.encodeToString(file.readBytes(), Base64.NO_WRAP) else ""
            callback(req.callbackKey, response, null)
        } else {
            println("download asset: " + url)
            Fuel.get(url)
                        .header("Accept-Encoding" to "gzip")
                        .response { r: Result<ByteArray, FuelError> ->
                            var download = false
                            val data = r.component1()
                            var downloadErrorCode = ""
                            val HTML_SIG = "<!D" //チェック用
                            // Holds the body's first three bytes as text, or null when the body is
                            // missing or shorter than three bytes.
                            val prefix = if (data != null && data.size >= 3) String(data.copyOfRange(0, 3)) else null

                            if (data != null) {
                                // A body that starts with `HTML_SIG` is never written to disk; it
                                // is reported as code 1 when `isNeedsData` is set.
                                if (prefix != null && prefix.length > 2 && prefix == HTML_SIG) {
                                    downloadErrorCode = "1"
                                    if (isNeedsData) download = true
                                } else {

                                var fileSaveFlag = false

                                try {
                                    val space = activity.filesDir.usableSpace
                                    // Writes only with at least 100000000 usable bytes and when
                                    // the file did not appear meanwhile; any exception leaves
                                    // `fileSaveFlag` false.
                                    if (space >= 100000000 && !file.exists()) {
                                        file.parentFile.mkdirs()
                                        file.createNewFile()
                                        file.writeBytes(data)
                                        fileSaveFlag = true
                                    }
                                } catch (e: Exception) {
                                }

                                // With `shouldCache` set, an unsaved body is error code 3;
                                // otherwise the data is still returned.
                                if (shouldCache && !fileSaveFlag) {
                                    downloadErrorCode = "3"
                                    download = true
                                }

                                }
                            } else {
                                            // No body means the request failed, which is reported
                                            // as code 0.
                                            downloadErrorCode = "0"
                                        download = true
                                    }

                                    if (download) {
                                        callback(req.callbackKey, "", "Download error: " + url + " code: " + downloadErrorCode)
                                    }

                                    if (!download) {
                                        // `NO_WRAP` keeps the Base64 text on one line for the
                                        // script side.
                                        val response = if (isNeedsData && data != null) Base64.encodeToString(data, Base64.NO_WRAP) else ""
                                        callback(req.callbackKey, response, null)
                                    }
                        }
        }
    }

    fun deleteFiles(urlList: Array<String>) {
        for(url in urlList) {
            deleteFile(url)
        }
    }

    /**
     * Parses the manifest and returns if its version is already stored. Each saved entry whose
     * version differs from the manifest's, or that the manifest lacks, has its versioned file
     * deleted. For example, saved `a.png` at version 1 with `a.png` at version 2 in the manifest
     * deletes `a.png1`.
     */
    fun removeOutdatedAssets(json: String) {
        val moshi = Moshi.Builder().build()
        val jsonAdapter = moshi.adapter(NativeBridge.AssetManifest::class.java)
        val assets = jsonAdapter.fromJson(json)

        if (assets?.version == getSavedVersion()) return

        for ((url, assetVersion) in readAssetMap()) {
            val isOutdated = assets!!.assets[url]?.let { it != assetVersion } ?: true
            if (isOutdated) deleteFile(url + assetVersion)
        }
    }
}
