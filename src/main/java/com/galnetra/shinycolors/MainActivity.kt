/*
 * Hosts the game's WebView and the native services its page calls. onCreate builds the view and
 * wires up purchase events, downloads, notifications and a "startWebView" local broadcast, but
 * loads no page itself. Startup goes through retryStartup: it fetches a game ID, then an app
 * token, then hands off to StartWebViewAction on success or to ErrorDialogCallback on failure, and
 * that callback calls retryStartup again. Lifecycle, back-key and purchase events reach the page
 * as JavaScript through runScript. Permission callbacks wait in fields between a request and its
 * result, and images are saved to MediaStore.
 */
package com.galnetra.shinycolors

import androidx.localbroadcastmanager.content.LocalBroadcastManager
import L.ActivityMainBinding
import app.enza.token.TokenManager
import N.ResourceType
import O.RequestHeaderStore
import O.ResourceRepository
import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Point
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.util.Base64
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import com.galnetra.shinycolors.billing.PurchaseListener
import com.galnetra.shinycolors.billing.PurchaseManager
import `fun`.enza.webview.WebViewConfig
import java.io.FileNotFoundException
import java.io.OutputStream

class MainActivity : AppCompatActivity() {

    /**
     * These lateinit fields are set in onCreate, and reading one before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var binding: ActivityMainBinding
    lateinit var billingManager: PurchaseManager
    lateinit var fullDownload: AssetDownloader
    lateinit var pushNotificationManager: PushNotificationManager
    lateinit var pushNotificationStore: NotificationPrefs

    /**
     * Holds the start URL, restored from saved state or else the home URL, and StartWebViewAction
     * reads it through getCurrentUrl.
     */
    private var currentUrl: String? = null
    private var startWebViewReceiver: BroadcastReceiver? = null
    /**
     * Set by checkAndRequestPermissions only when a request actually goes to the system, and
     * invoked from onRequestPermissionsResult; each new request replaces the earlier pair.
     */
    private var onPermissionsGranted: (() -> Unit)? = null
    private var onPermissionsDenied: ((showRationale: Boolean, reason: String) -> Unit)? = null

    /**
     * Appends "/GAME_ID" to the home server string and subscribes a GameIdCallback, so onSuccess
     * receives a plain ID with its fallback already applied.
     */
    private fun requestGameId(onSuccess: (String) -> Unit) {
        val url = getString(R.string.cs_server_web_home) + "/GAME_ID"
        ResourceRepository.shared
            .fetch(ResourceType.GAME_ID, url)
            .subscribe(GameIdCallback(onSuccess))
    }

    /**
     * The game ID keys a TokenManager whose token fetch continues to StartWebViewAction or, on
     * failure, to ErrorDialogCallback; each of those posts its own work to the UI thread.
     */
    private fun initGameSession() {
        requestGameId { gameId ->
            TokenManager(this, gameId)
                .fetchAppTokenSync(StartWebViewAction(this), ErrorDialogCallback(this))
        }
    }

    /**
     * "Yes" closes the activity, while "Retry" only dismisses the dialog and starts nothing by
     * itself.
     */
    fun showRetryDialog() {
        val builder = AlertDialog.Builder(this).apply {
            setTitle(getString(R.string.cs_retry_title))
            setMessage(getString(R.string.cs_retry_message))
            setPositiveButton(getString(R.string.cs_common_yes)) { _, _ -> finish() }
            setNegativeButton(getString(R.string.cs_common_retry)) { dialog, _ -> dialog.dismiss() }
        }
        builder.show()
    }

    /**
     * Posts to the UI thread because WebView calls must run there, so purchase callbacks and other
     * threads can call this directly; the script's return value is ignored.
     */
    fun runScript(js: String) {
        runOnUiThread {
            binding.webView.evaluateJavascript(js) { }
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        val view = binding.root
        setContentView(view)

        // 画面スリープしないようにする
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Each listener event becomes a call on window.NativeProxyPurchaseInstance, and the
        // verified result is placed unchanged between single quotes, so the page receives it as a
        // string.
        billingManager = PurchaseManager(this, object : PurchaseListener {
            override fun onPurchaseVerified(result: String) {
                runScript("javascript:window.NativeProxyPurchaseInstance.onPurchaseProductResponse('$result');")
            }

            override fun onPurchaseError() {
                runScript("javascript:window.NativeProxyPurchaseInstance.onPurchaseProductError('{}');")
            }

            override fun onPurchaseCanceled() {
                // A cancel goes to the same error handler as a failure and differs only by the
                // isCanceled field in the JSON argument.
                runScript("javascript:window.NativeProxyPurchaseInstance.onPurchaseProductError('{ \"isCanceled\": true }');")
            }

            override fun onSetupFailed() {
                runScript("javascript:window.NativeProxyPurchaseInstance.onRetryPurchaseProductError('{}');")
            }
        })

        fullDownload = AssetDownloader(this)
        pushNotificationManager = PushNotificationManager()
        pushNotificationStore = NotificationPrefs(this)

        // WebViewの設定
        WebViewConfig.configure(binding.webView.settings, "com.galnetra.shinycolors", "1.0.155", 0xFF)
        // ユーザーエージェントの保持
        RequestHeaderStore.shared.setExtraHeaders(
            mapOf(
                "User-Agent" to binding.webView.settings.userAgentString
            )
        )

        // ローディング画面 設定
        binding.loadingView.visibility = View.INVISIBLE
        // WebView 設定
        binding.webView.visibility = View.INVISIBLE
        // Starts at (0, 0) and is filled in by getSize before the WebView receives it as its
        // display size.
        val windowSize = Point(0, 0)
        @Suppress("DEPRECATION")
        windowManager.defaultDisplay.getSize(windowSize)
        binding.webView.displaySize = windowSize
        // Makes NativeBridge reachable from page scripts as window.androidNative.
        binding.webView.addJavascriptInterface(NativeBridge(this), "androidNative")
        binding.webView.settings.setSupportMultipleWindows(false)
        // Installs the client that grants the page's video-capture requests.
        binding.webView.webChromeClient = VideoPermissionChromeClient()

        // After the activity is recreated, the saved URL takes priority over the home URL, so the
        // page reopens where it was.
        savedInstanceState?.let {
            currentUrl = it.getString("webView.url")
        }

        if (currentUrl == null) {
            currentUrl = getString(R.string.cs_server_web_home)
        }

        // A "startWebView" broadcast restarts the startup chain; onDestroy unregisters this
        // receiver.
        startWebViewReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                retryStartup(this@MainActivity)
            }
        }
        // LocalBroadcastManager limits delivery to broadcasts sent inside this app.
        LocalBroadcastManager.getInstance(this).registerReceiver(startWebViewReceiver!!, IntentFilter("startWebView"))

        AdjustTracker.initialize(this)

        // ハードキーイベントをJavaScriptに送信する
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                // This callback is always enabled, so the system back gesture never closes the
                // activity here. With no page loaded the press is swallowed; otherwise the page's
                // handleBackKey decides what to do.
                override fun handleOnBackPressed() {
                    if (binding.webView.url == null) return

                    val js = "javascript:window.android && window.android.handleBackKey && window.android.handleBackKey();"
                    runScript(js)
                }
            }
        )
    }

    override fun onResume() {
        super.onResume()
        binding.webView.onResume()
        binding.webView.resumeTimers()

        // With no page loaded there is nothing to notify, although the WebView timers have already
        // resumed above.
        if (binding.webView.url == null) return

        val js = "javascript:window.nativeBridgeForApplicationState && window.nativeBridgeForApplicationState.onResume();"
        runScript(js)
    }

    override fun onPause() {
        super.onPause()
        binding.webView.pauseTimers()
        binding.webView.onPause()

        // The timers are paused even when no page is loaded; only the suspend notice is skipped.
        if (binding.webView.url == null) return

        val js = "javascript:window.nativeBridgeForApplicationState && window.nativeBridgeForApplicationState.onSuspend();"
        runScript(js)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Prefers the live WebView URL so navigation survives recreation; before any page has
        // loaded, the start URL is saved instead.
        if (binding.webView.url != null) {
            outState.putString("webView.url", binding.webView.url)
        } else {
            outState.putString("webView.url", currentUrl)
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)

        // Reapplied on every focus gain because the system bars can come back; on R and later, a
        // swipe shows them only briefly.
        if (hasFocus) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                window.insetsController?.hide(WindowInsets.Type.statusBars())
                window.insetsController?.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            } else {
                // ステータスバーを非表示化
                @Suppress("DEPRECATION")
                window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN
                // アクションバーを非表示化
                @Suppress("DEPRECATION")
                actionBar?.hide()
            }
        }
    }

    /**
     * Unregisters the receiver first so no startup retry can begin during teardown, then stops any
     * running download, destroys the WebView and ends billing before calling the superclass.
     */
    override fun onDestroy() {
        // ブロードキャストレシーバー
        startWebViewReceiver?.let {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(it)
            startWebViewReceiver = null
        }

        // ダウンロードのキャンセル
        if (fullDownload.downloading) {
            fullDownload.cancelDownload()
        }

        // WebViewの破棄
        binding.webView.destroy()

        // 課金の切断
        billingManager.endConnection()

        super.onDestroy()
    }

    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Example: permissions [CAMERA, RECORD_AUDIO] with results [GRANTED, DENIED] set denied,
        // and showRationale becomes true only if the system would show a rationale for
        // RECORD_AUDIO; onPermissionsDenied then receives that flag and "denied".
        if (requestCode == REQUEST_CODE_PERMISSIONS) {
            var denied = false
            var showRationale = false
            for (index in permissions.indices) {
                val result = grantResults[index]
                if (result == PackageManager.PERMISSION_DENIED) {
                    denied = true
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[index])) {
                        showRationale = true
                    }
                }
            }
            // An interrupted request returns empty arrays, which counts as a denial.
            if (denied || grantResults.isEmpty()) {
                onPermissionsDenied?.invoke(showRationale, "denied")
            } else {
                onPermissionsGranted?.invoke()
            }
        }
    }

    /**
     * Requests only the permissions not yet held; when none are missing, onSuccess runs at once
     * and the stored callbacks are left unchanged.
     */
    fun checkAndRequestPermissions(
        permissions: Array<String>,
        onSuccess: () -> Unit,
        onFailure: (Boolean, String) -> Unit
    ) {
        val missing = ArrayList<String>()
        for (permission in permissions) {
            if (androidx.core.content.ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission)
            }
        }

        if (missing.isEmpty()) {
            onSuccess()
            return
        }

        onPermissionsGranted = onSuccess
        onPermissionsDenied = onFailure
        ActivityCompat.requestPermissions(this, missing.toTypedArray(), REQUEST_CODE_PERMISSIONS)
    }

    @Throws(FileNotFoundException::class)
    fun saveImage(data: String, fileName: String, onSuccess: () -> Unit, onFailure: () -> Unit) {
        saveJpegToGallery(data, fileName, onSuccess, onFailure)
    }

    @Throws(FileNotFoundException::class)
    private fun saveJpegToGallery(data: String, fileName: String, onSuccess: () -> Unit, onFailure: () -> Unit) {
        try {
            val bytes = Base64.decode(data, Base64.DEFAULT)
            val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)

            val contentValues = ContentValues()
            contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
            contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
            // IS_PENDING set to 1 keeps the new entry hidden from other apps until the write below
            // finishes.
            contentValues.put(MediaStore.MediaColumns.IS_PENDING, 1)

            val resolver = applicationContext.contentResolver
            val uri = resolver.insert(
                MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY),
                contentValues
            )!!

            val fos: OutputStream? = contentResolver.openOutputStream(uri)
            fos?.use {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it)
            }
            // Cleared so the update below changes only IS_PENDING and does not rewrite the name
            // and type.
            contentValues.clear()

            // 書き込み完了後に保留状態を解除する
            contentValues.put(MediaStore.MediaColumns.IS_PENDING, 0)
            resolver.update(uri, contentValues, null, null)
            onSuccess()
        } catch (e: Throwable) {
            onFailure()
        }
    }

    companion object {
        /**
         * Checked in onRequestPermissionsResult, so results for any other request code only reach
         * the superclass.
         */
        private const val REQUEST_CODE_PERMISSIONS = 1
        /**
         * Gives StartWebViewAction access to the private start URL.
         */
        fun getCurrentUrl(activity: MainActivity) = activity.currentUrl
        /**
         * Public entry into startup, used by the "startWebView" receiver and the error dialog's
         * button.
         */
        fun retryStartup(activity: MainActivity) {
            activity.initGameSession()
        }
    }
}
