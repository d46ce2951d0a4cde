/*
 * Keeps one integer request code per notification type in the `pushNotification` shared
 * preferences, keyed by the type string. The codes can be read back singly by type or all
 * together, removed one at a time, or cleared together.
 */
package com.galnetra.shinycolors

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences

class NotificationPrefs(private val activity: Activity) {
    private val preferencesName = "pushNotification"

    private fun getPreferences(activity: Activity): SharedPreferences? {
        return activity.getSharedPreferences(preferencesName, Context.MODE_PRIVATE)
    }

    fun putRequestCode(notificationType: String, requestCode: Int) {
        val sharedPref: SharedPreferences = getPreferences(activity) ?: return
        val editor: SharedPreferences.Editor = sharedPref.edit()
        editor.putInt(notificationType, requestCode)
        editor.apply()
    }

    /**
     * Removes every entry in this preferences file, not only the ones written by `putRequestCode`.
     */
    fun clearRequestCodes() {
        val sharedPref: SharedPreferences = getPreferences(activity) ?: return
        val editor: SharedPreferences.Editor = sharedPref.edit()
        editor.clear()
        editor.apply()
    }

    /**
     * Converts each stored value to its text form and parses it as an Int, in the map's iteration
     * order. This holds for values written by `putRequestCode`.
     */
    fun getAllRequestCodes(): List<Int> {
        val list = mutableListOf<Int>()
        val sharedPref: SharedPreferences = getPreferences(activity) ?: return list
        val allEntries: Map<String, *> = sharedPref.all
        for ((key: String, value: Any?) in allEntries) {
            list.add("$value".toInt())
        }
        return list.toList()
    }

    /**
     * Returns 0 when no code is stored for the type, so a missing entry reads the same as a stored
     * 0.
     */
    fun getRequestCode(notificationType: String): Int {
        val sharedPref: SharedPreferences = getPreferences(activity) ?: return 0
        val requestCode = sharedPref.getInt(notificationType, 0)

        return requestCode
    }

    fun removeRequestCode(notificationType: String) {
        val sharedPref: SharedPreferences = getPreferences(activity) ?: return
        val editor = sharedPref.edit()

        editor.remove(notificationType)
        editor.apply()
    }
}
