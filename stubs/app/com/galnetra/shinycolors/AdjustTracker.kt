/*
 * Stand-in for the install-attribution tracker, whose SDK no registry here serves. It keeps a
 * device id for this process, writes what the app tracks to the log instead of sending it, and
 * ends initialize as the tracker's start-up does: with the local broadcast "startWebView", which
 * starts the game session.
 */
package com.galnetra.shinycolors

import android.app.Activity
import android.content.Intent
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import java.util.UUID

object AdjustTracker {
    private const val TAG = "AdjustTracker"
    private val adid = UUID.randomUUID().toString().replace("-", "")

    fun initialize(activity: Activity) {
        LocalBroadcastManager.getInstance(activity).sendBroadcast(Intent("startWebView"))
    }

    fun getAdid(): String = adid

    fun getTrackerName(): String = "Organic"

    fun setUserId(userId: String) {
        Log.i(TAG, "user id $userId")
    }

    fun trackFixedEvent() {
        Log.i(TAG, "tutorial event")
    }

    fun trackRevenue(purchase: PurchaseInfo) {
        Log.i(TAG, "revenue ${purchase.revenue} ${purchase.currency} order ${purchase.orderId}")
    }
}
