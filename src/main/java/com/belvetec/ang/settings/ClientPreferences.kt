package com.belvetec.ang.settings

import android.content.Context
import android.content.SharedPreferences
import com.belvetec.ang.AngApplication

/** Settings, read from the app's default SharedPreferences. */
object ClientPreferences {
    private val preferences: SharedPreferences
        get() = AngApplication.application.run { getSharedPreferences(packageName + "_preferences", Context.MODE_PRIVATE) }

    fun string(key: String, default: String): String = preferences.getString(key, default) ?: default

    fun bool(key: String, default: Boolean = false): Boolean = preferences.getBoolean(key, default)

    fun number(key: String, default: Int, min: Int, max: Int): Int =
        preferences.getInt(key, default).coerceIn(min, max)

    fun set(key: String, value: Boolean) = preferences.edit().putBoolean(key, value).apply()
}
