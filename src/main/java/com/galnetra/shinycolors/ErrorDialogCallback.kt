/*
 * Shows a blocking alert on the activity's UI thread when startup fails, after recording the
 * exception with Crashlytics. A failure whose message is exactly "enza.maintenance_mode" gets the
 * maintenance title and an empty message. Any other failure gets the common error title and
 * description. The only button calls MainActivity.retryStartup, so closing the dialog always
 * starts a new startup attempt.
 */
package com.galnetra.shinycolors

import androidx.appcompat.app.AlertDialog
import com.google.firebase.crashlytics.FirebaseCrashlytics

internal class ErrorDialogCallback(private val activity: MainActivity) : (Exception) -> Unit {
    override fun invoke(exception: Exception) {
        activity.runOnUiThread { showErrorAlert(activity, exception) }
    }

    private fun showErrorAlert(activity: MainActivity, exception: Exception) {
        // The failure may arrive after the activity has been destroyed, and a dialog needs a live
        // window, so it stops here without recording anything.
        if (activity.isDestroyed) return
        FirebaseCrashlytics.getInstance().recordException(exception)
        val builder = AlertDialog.Builder(activity)
        val title: String
        var message = ""
        if (exception.message == "enza.maintenance_mode") {
            title = activity.getString(R.string.cs_alert_maintenance)
        } else {
            title = activity.getString(R.string.cs_error_common_title)
            message = activity.getString(R.string.cs_error_common_description)
        }
        builder.setTitle(title)
        builder.setMessage(message)
        builder.setNeutralButton(activity.getString(R.string.cs_ok)) { dialog, _ ->
            MainActivity.retryStartup(activity)
            dialog.dismiss()
        }
        // Back presses and outside taps cannot close it, so the OK button with its retry is the
        // only way out.
        builder.setCancelable(false)
        builder.show()
    }
}
