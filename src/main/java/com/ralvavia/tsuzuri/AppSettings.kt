/*
 * Keeps the chosen style index in private shared preferences, defaulting to 0 and saving writes
 * asynchronously.
 */
package com.ralvavia.tsuzuri

import android.content.Context
import android.content.SharedPreferences

class AppSettings(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
    var styleIndex: Int
        get() = prefs.getInt("style", 0)
        set(v) { prefs.edit().putInt("style", v).apply() }
}
