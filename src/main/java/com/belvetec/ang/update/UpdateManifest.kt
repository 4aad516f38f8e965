/*
 * Parses and validates a JSON update manifest, then chooses the APK that fits the device's ABIs.
 * parse throws IllegalArgumentException from require, and other runtime exceptions on missing or
 * malformed fields. The size and sha256 it keeps for each APK are the values UpdateIntegrity.copy
 * checks the download against.
 */
package com.belvetec.ang.update

import com.google.gson.JsonParser
import com.belvetec.ang.R
import com.belvetec.ang.i18n.AppText
import java.net.URI
import java.util.Locale

data class UpdateManifest(
    val packageName: String,
    val versionCode: Long,
    val versionName: String,
    val minSdk: Int,
    val notes: String,
    val apks: List<UpdateApk>
) {
    /**
     * Tries the abis in the caller's order. With abis [arm64-v8a, armeabi-v7a] and apks for
     * armeabi-v7a and universal, it returns armeabi-v7a. It falls back to universal, or returns
     * null if neither matches.
     */
    fun select(abis: List<String>): UpdateApk? =
        abis.firstNotNullOfOrNull { abi -> apks.firstOrNull { it.abi == abi } }
            ?: apks.firstOrNull { it.abi == "universal" }

    companion object {
        /**
         * This is 268,435,456 bytes.
         */
        const val MAX_APK_BYTES = 256L * 1024L * 1024L

        fun parse(json: String, expectedPackage: String): UpdateManifest {
            // Measures UTF-8 bytes, not characters, and checks the limit before any parsing.
            require(json.toByteArray(Charsets.UTF_8).size <= 64 * 1024) {
                AppText.text(R.string.pro1_text_b528f5deed)
            }
            val root = JsonParser.parseString(json).asJsonObject
            require(root["schemaVersion"].asInt == 1) { AppText.text(R.string.pro1_text_10ee96e0cf) }
            val packageName = root["packageName"].asString
            require(packageName == expectedPackage) { AppText.text(R.string.pro1_text_0d3f895c0d) }
            // Reads the value through asString, so it accepts a JSON number or a numeric string. A
            // decimal such as "1.0" makes toLong throw.
            val versionCode = root["versionCode"].asString.toLong()
            require(versionCode in 1..Int.MAX_VALUE.toLong())
            val versionName = root["versionName"].asString
            require(Regex("""[0-9]+\.[0-9]+\.[0-9]+""").matches(versionName))
            val minSdk = root["minSdk"].asString.toInt()
            require(minSdk >= 24)
            // A missing notes field becomes an empty string, and longer notes are cut to 4000
            // characters.
            val notes = root.get("notes")?.asString.orEmpty().take(4000)
            val apks = root["apks"].asJsonArray.map {
                val item = it.asJsonObject
                UpdateApk(
                    abi = item["abi"].asString,
                    url = item["url"].asString,
                    sha256 = item["sha256"].asString.lowercase(Locale.ROOT),
                    size = item["size"].asString.toLong()
                )
            }
            require(apks.isNotEmpty() && apks.size <= 5)
            // ABIs must be unique, so select can match at most one entry per ABI.
            require(apks.map { it.abi }.distinct().size == apks.size)
            apks.forEach { apk ->
                require(apk.abi in setOf("arm64-v8a", "armeabi-v7a", "x86_64", "x86", "universal"))
                require(https(apk.url)) { AppText.text(R.string.pro1_text_daf3016694) }
                require(Regex("""[a-f0-9]{64}""").matches(apk.sha256)) { AppText.text(R.string.pro1_text_99bcc4213c) }
                require(apk.size in 1..MAX_APK_BYTES) { AppText.text(R.string.pro1_text_68ed37aa27) }
            }
            return UpdateManifest(packageName, versionCode, versionName, minSdk, notes, apks)
        }

        /**
         * Accepts only https with a non-blank host, no user info and no fragment. A URI that fails
         * to parse gives false instead of throwing.
         */
        fun https(url: String): Boolean = runCatching {
            val uri = URI(url)
            uri.scheme == "https" &&
                !uri.host.isNullOrBlank() &&
                uri.rawUserInfo == null &&
                uri.rawFragment == null
        }.getOrDefault(false)
    }
}
