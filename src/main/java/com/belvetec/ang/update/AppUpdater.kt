package com.belvetec.ang.update

import android.content.Context
import android.os.Build
import androidx.core.content.pm.PackageInfoCompat
import com.belvetec.ang.BuildConfig
import com.belvetec.ang.settings.ClientPreferences
import com.belvetec.ang.util.HttpUtil
import java.io.File
import java.util.concurrent.CancellationException

object AppUpdater {
    /** An update: its manifest, the APK for this device, and the verified file once downloaded. */
    data class Asset(val manifest: UpdateManifest, val apk: UpdateApk, val file: File? = null)

    fun enabled(context: Context): Boolean = ClientPreferences.bool("pro1_update_enabled", true)

    fun source(context: Context): String = ClientPreferences.string(
        "pro1_update_source",
        "https://updates-primary.example/updates/" + (if (BuildConfig.IS_TV) "android-tv" else "android") + "/update.json"
    )

    /** The update for this device, or null; with download, its APK is fetched and verified first. */
    fun check(context: Context, download: Boolean, newerOnly: Boolean): Asset? {
        val body = UpdateEndpoints.attempt(UpdateEndpoints.feeds(source(context))) { url ->
            HttpUtil.get(url).use { it.body.string() }
        }
        val manifest = UpdateManifest.parse(body, context.packageName)
        val installed = PackageInfoCompat.getLongVersionCode(context.packageManager.getPackageInfo(context.packageName, 0))
        if (newerOnly && manifest.versionCode <= installed || manifest.minSdk > Build.VERSION.SDK_INT) return null
        val apk = manifest.select(Build.SUPPORTED_ABIS.toList()) ?: return null
        if (!download) return Asset(manifest, apk)
        val directory = File(context.filesDir, "updates").apply { mkdirs() }
        val file = File(directory, "update-${manifest.versionCode}.apk")
        val temporary = File(directory, "${file.name}.part")
        try {
            UpdateEndpoints.attempt(UpdateEndpoints.apks(apk.url)) { url ->
                HttpUtil.get(url).use { response ->
                    temporary.outputStream().use { output ->
                        UpdateIntegrity.copy(response.body.byteStream(), output, apk) {
                            if (!enabled(context)) throw CancellationException()
                        }
                    }
                }
            }
            check(temporary.renameTo(file))
        } finally {
            temporary.delete()
        }
        return Asset(manifest, apk, file)
    }
}
