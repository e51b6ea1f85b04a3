/*
 * Wraps the app's private "fax_prefs" preferences file, reading and writing string and boolean
 * values by key. Writes use apply, so the change is visible in memory at once while the disk write
 * happens in the background.
 */
package com.zalveto.app.util

import android.content.Context
import android.content.SharedPreferences

class SharedPreference(context: Context) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences("fax_prefs", Context.MODE_PRIVATE)

    fun save(key: String, value: String) = prefs.edit().putString(key, value).apply()

    fun save(key: String, value: Boolean) = prefs.edit().putBoolean(key, value).apply()

    fun getValueBoolean(key: String, defaultValue: Boolean): Boolean = prefs.getBoolean(key, defaultValue)

    fun removeValue(key: String) = prefs.edit().remove(key).apply()
}
