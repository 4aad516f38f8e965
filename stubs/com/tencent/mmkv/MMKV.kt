// Stand-in for MMKV (com.tencent:mmkv), whose native library this host cannot load: each store is
// the SharedPreferences file of its id. Only the members that MmkvManager calls.
package com.tencent.mmkv

import android.content.Context
import android.content.SharedPreferences

class MMKV private constructor(private val preferences: SharedPreferences) {
    fun encode(key: String, value: String?): Boolean = preferences.edit().putString(key, value).commit()

    fun decodeString(key: String): String? = preferences.getString(key, null)

    fun removeValueForKey(key: String) {
        preferences.edit().remove(key).commit()
    }

    fun allKeys(): Array<String>? = preferences.all.keys.toTypedArray()

    companion object {
        const val MULTI_PROCESS_MODE = 2
        private lateinit var context: Context

        fun initialize(context: Context): String {
            this.context = context.applicationContext
            return context.filesDir.path + "/mmkv"
        }

        // The mode is ignored, so stores are not synced across processes as MMKV's multi-process
        // mode is.
        fun mmkvWithID(id: String, mode: Int): MMKV =
            MMKV(context.getSharedPreferences("mmkv-$id", Context.MODE_PRIVATE))
    }
}
