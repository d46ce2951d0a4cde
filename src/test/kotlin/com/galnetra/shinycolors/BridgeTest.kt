package com.galnetra.shinycolors

import android.Manifest.permission.CAMERA
import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import android.util.Base64
import android.webkit.PermissionRequest
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import stubs.GameServer
import java.io.ByteArrayOutputStream

@RunWith(RobolectricTestRunner::class)
class BridgeTest : HostTest() {
    @Test
    fun confirmApplicationFinishAsksBeforeFinishing() {
        val activity = started()
        activity.bridge.confirmApplicationFinish()
        var dialog = awaitDialog() as AlertDialog
        assertEquals(activity.getString(R.string.cs_retry_title), dialog.text(androidx.appcompat.R.id.alertTitle))
        assertEquals(activity.getString(R.string.cs_retry_message), dialog.text(android.R.id.message))
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        awaitMain { true }
        assertFalse(dialog.isShowing || activity.isFinishing)

        activity.bridge.confirmApplicationFinish()
        dialog = awaitDialog() as AlertDialog
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        awaitMain { true }
        assertTrue(activity.isFinishing)
    }

    @Test
    fun currentAppVersionAndTutorialEvent() {
        val activity = started()
        activity.bridge.currentAppVersion()
        awaitMain { true }
        assertEquals("javascript:window.nativeBridgeCurrentAppVersion('146');", activity.scripts().last())
        activity.bridge.trackTutorialEvent()
        assertEquals("tutorial event", ShadowLog.getLogsForTag("AdjustTracker").last().msg)
    }

    @Test
    fun requestPermissionsAnswersThePage() {
        val activity = started()
        val proxy = "javascript:window.NativePermissionProxyInstance."
        fun ask(json: String): String {
            activity.bridge.requestPermissions(json)
            awaitMain { true }
            return activity.scripts().last().removePrefix(proxy)
        }
        fun answer(permission: String, result: Int): String {
            val request = shadowOf(activity).lastRequestedPermission
            assertEquals(listOf(permission), request.requestedPermissions.toList())
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(result))
            awaitMain { true }
            return activity.scripts().last().removePrefix(proxy)
        }

        ask("""["camera"]""")
        assertEquals("onRequestResponse();", answer(CAMERA, PERMISSION_GRANTED))
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(POST_NOTIFICATIONS, true)
        ask("""["post_notifications"]""")
        assertEquals("onRequestError({ \"shouldShowRationale\": true, \"message\": 'denied' });", answer(POST_NOTIFICATIONS, PERMISSION_DENIED))

        shadowOf(activity.application).grantPermissions(CAMERA)
        val requested = shadowOf(activity).lastRequestedPermission
        assertEquals("onRequestResponse();", ask("""["camera"]"""))
        assertTrue(requested === shadowOf(activity).lastRequestedPermission)
        assertEquals("onRequestError({ \"shouldShowRationale\": false, \"message\": 'unknown game permission: microphone' });", ask("""["camera", "microphone"]"""))
        assertEquals("onRequestError({ \"shouldShowRationale\": false, \"message\": 'parse game permissions' });", ask("""["camera"""))
    }

    @Test
    fun saveImageDataToFileAddsAJpegToTheGallery() {
        val activity = started()
        val jpeg = ByteArrayOutputStream().also { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        activity.bridge.saveImageDataToFile(Base64.encodeToString(jpeg.toByteArray(), Base64.DEFAULT), "shot.jpg")
        awaitMain { true }

        val resolver = shadowOf(activity.applicationContext.contentResolver)
        val insert = resolver.insertStatements.single()
        assertEquals(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), insert.uri)
        assertEquals("shot.jpg", insert.contentValues.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
        assertEquals("image/jpeg", insert.contentValues.getAsString(MediaStore.MediaColumns.MIME_TYPE))
        assertEquals(1, insert.contentValues.getAsInteger(MediaStore.MediaColumns.IS_PENDING))
        val update = resolver.updateStatements.single()
        assertEquals(0, update.contentValues.getAsInteger(MediaStore.MediaColumns.IS_PENDING))
        assertEquals("javascript:window.NativeScreenshotProxyInstance.onRequestResponse();", activity.scripts().last())

        activity.bridge.saveImageDataToFile("not base64!", "shot.jpg")
        awaitMain { true }
        assertEquals("javascript:window.NativeScreenshotProxyInstance.onRequestError('{}');", activity.scripts().last())
    }

    @Test
    fun backPauseAndResumeReachThePageOnceItIsLoaded() {
        GameServer.down = true
        val controller = launch()
        val activity = controller.get()
        awaitDialog().dismiss()
        activity.onBackPressedDispatcher.onBackPressed()
        controller.pause().resume()
        assertEquals(emptyList<String>(), activity.scripts())

        GameServer.down = false
        MainActivity.retryStartup(activity)
        awaitMain { activity.binding.webView.url != null }
        activity.onBackPressedDispatcher.onBackPressed()
        controller.pause().resume()
        awaitMain { true }
        assertEquals(
            listOf("window.android.handleBackKey();", "window.nativeBridgeForApplicationState.onSuspend();", "window.nativeBridgeForApplicationState.onResume();"),
            activity.scripts().drop(1).map { it.substringAfterLast(" && ") }
        )
    }

    @Test
    fun aRecreatedActivityLoadsTheSavedUrl() {
        val controller = launch()
        awaitMain { controller.get().binding.webView.url != null }
        controller.get().binding.webView.loadUrl("https://localhost:18443/event")
        controller.recreate()
        awaitMain { controller.get().binding.webView.url != null }
        assertEquals("https://localhost:18443/event", controller.get().binding.webView.url)
    }

    @Test
    fun theChromeClientGrantsVideoCaptureAlone() {
        val granted = mutableListOf<List<String>>()
        val request = object : PermissionRequest() {
            override fun getOrigin(): Uri = Uri.parse("https://localhost:18443")
            override fun getResources() = arrayOf(RESOURCE_AUDIO_CAPTURE, RESOURCE_VIDEO_CAPTURE, RESOURCE_MIDI_SYSEX)
            override fun grant(resources: Array<String>) { granted.add(resources.toList()) }
            override fun deny() { granted.add(emptyList()) }
        }
        shadowOf(started().binding.webView).webChromeClient.onPermissionRequest(request)
        assertEquals(listOf(listOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE)), granted)
    }

    @Test
    fun pushNotificationsAreScheduledCancelledAndPosted() {
        val activity = started()
        val alarms = shadowOf(activity.getSystemService(AlarmManager::class.java))
        val store = activity.getSharedPreferences("pushNotification", Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        activity.bridge.registerPushNotification("""{"comment": "Stamina is full", "imageId": "1", "date": 3600000, "notificationType": "stamina"}""")
        activity.bridge.registerPushNotification("""{"comment": "Event", "imageId": "2", "date": 60000, "notificationType": "event"}""")
        assertEquals(mapOf("stamina" to 1, "event" to 2), store.all)
        val stamina = alarms.scheduledAlarms.single { it.triggerAtTime >= now + 3600000 }
        assertTrue(stamina.triggerAtTime <= System.currentTimeMillis() + 3600000)

        activity.bridge.unregisterPushNotification("""{"notificationType": "event"}""")
        assertEquals(listOf(stamina), alarms.scheduledAlarms)
        assertEquals(mapOf("stamina" to 1), store.all)

        // A new start numbers its alarms on from the codes still stored, so it replaces none of them.
        closeActivities()
        started().bridge.registerPushNotification("""{"comment": "Event", "imageId": "2", "date": 60000, "notificationType": "event"}""")
        assertEquals(mapOf("stamina" to 1, "event" to 2), store.all)
        assertEquals(2, alarms.scheduledAlarms.size)

        alarms.fireAlarm(stamina)
        awaitMain { true }
        val posted = shadowOf(activity.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals(R.drawable.ic_notification, posted.smallIcon.resId)
        assertEquals("Stamina is full", posted.extras.getString(Notification.EXTRA_TEXT))

        activity.bridge.refreshPushNotification()
        assertEquals(emptyList<Any>(), alarms.scheduledAlarms)
        assertEquals(emptyMap<String, Any>(), store.all)
    }
}
