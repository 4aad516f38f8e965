/*
 * Pins the pure update rules: how PackageInstaller status is turned into text, how a manifest is
 * parsed and validated, which APK is chosen for a device's ABIs, the mirror URL lists that
 * UpdateEndpoints builds and how attempt falls through them, and the size, digest and abort checks
 * in UpdateIntegrity.copy.
 */
package com.belvetec.ang

import android.content.pm.PackageInstaller
import com.belvetec.ang.update.UpdateApk
import com.belvetec.ang.update.UpdateEndpoints
import com.belvetec.ang.update.UpdateInstallStatus
import com.belvetec.ang.update.UpdateIntegrity
import com.belvetec.ang.update.UpdateManifest
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.security.MessageDigest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UpdateRulesTest {
    /**
     * By default the manifest gives versionCode as a string and lists a universal APK whose digest
     * is in upper case, followed by an x86_64 one.
     */
    private fun manifest(packageName: String = "com.belvetec.ang", apks: String = """{"abi":"universal","url":"https://h/u.apk","sha256":"${"A".repeat(64)}","size":5},{"abi":"x86_64","url":"https://h/x.apk","sha256":"${"b".repeat(64)}","size":5}""") =
        """{"schemaVersion":1,"packageName":"$packageName","versionCode":"7","versionName":"1.2.3","minSdk":24,"notes":"n","apks":[$apks]}"""

    @Test
    fun installStatusText() {
        // The INSTALL_FAILED token inside the brackets of the message becomes the code shown.
        assertEquals("Обновление несовместимо с этим устройством (код INSTALL_FAILED_OLDER_SDK)",
            UpdateInstallStatus.describe(PackageInstaller.STATUS_FAILURE_INCOMPATIBLE, "Failure [INSTALL_FAILED_OLDER_SDK: too old]"))
        // When the message has no such token, the numeric status is shown instead: 1 for
        // STATUS_FAILURE.
        assertEquals("Не удалось установить обновление (код 1)", UpdateInstallStatus.describe(PackageInstaller.STATUS_FAILURE, "no token"))
        assertEquals("Обновление установлено", UpdateInstallStatus.describe(PackageInstaller.STATUS_SUCCESS, null))
    }

    @Test
    fun manifestParseAndSelect() {
        val parsed = UpdateManifest.parse(manifest(), "com.belvetec.ang")
        // The string "7" must parse to 7L.
        assertEquals(7L, parsed.versionCode)
        // Digests are lowered to lower case when parsed.
        assertEquals("a".repeat(64), parsed.apks[0].sha256)
        // The first device ABI the manifest offers wins: arm64-v8a has no APK, so x86_64 is
        // chosen.
        assertEquals("x86_64", parsed.select(listOf("arm64-v8a", "x86_64"))!!.abi)
        // When no listed ABI matches, the universal APK is the fallback.
        assertEquals("universal", parsed.select(listOf("arm64-v8a"))!!.abi)
        // Without a universal APK and with no matching ABI, select returns null.
        assertNull(parsed.copy(apks = parsed.apks.drop(1)).select(listOf("arm64-v8a")))
        // A manifest for another package name is refused.
        assertThrows(IllegalArgumentException::class.java) { UpdateManifest.parse(manifest("other.app"), "com.belvetec.ang") }
        assertThrows(IllegalArgumentException::class.java) {
            // A manifest whose only APK URL uses plain http is refused.
            UpdateManifest.parse(manifest(apks = """{"abi":"x86","url":"http://h/u.apk","sha256":"${"a".repeat(64)}","size":5}"""), "com.belvetec.ang")
        }
        // The JSON is still valid after the padding, so this can only fail on length, with the
        // text now over 65536 characters.
        assertThrows(IllegalArgumentException::class.java) { UpdateManifest.parse(manifest() + " ".repeat(65536), "com.belvetec.ang") }
    }

    @Test
    fun endpointUrls() {
        // For a feed on the secondary host, the primary copy is tried first and the given URL
        // second.
        assertEquals(listOf("https://updates-primary.example/updates/android-tv/update.json", "https://updates-secondary.example/updates/android-tv/update.json"),
            UpdateEndpoints.feeds("https://updates-secondary.example/updates/android-tv/update.json"))
        // A host with an explicit port gets no mirror, only the URL as given.
        assertEquals(listOf("https://updates-primary.example:8443/updates/android/update.json"),
            UpdateEndpoints.feeds("https://updates-primary.example:8443/updates/android/update.json"))
        // APK URLs are ordered the other way from feeds: the given secondary URL first, then the
        // primary copy.
        assertEquals(listOf("https://updates-secondary.example/updates/android/1.2.3/a.apk", "https://updates-primary.example/updates/android/1.2.3/a.apk"),
            UpdateEndpoints.apks("https://updates-secondary.example/updates/android/1.2.3/a.apk"))
        // A path outside /updates/android gets no mirror.
        assertEquals(listOf("https://updates-primary.example/other.apk"), UpdateEndpoints.apks("https://updates-primary.example/other.apk"))
        val tried = mutableListOf<String>()
        // attempt calls the block on each URL in order and returns the first result. It moves past
        // both IOException and IllegalArgumentException, so "c" is reached after two failures.
        assertEquals("c", UpdateEndpoints.attempt(listOf("a", "b", "c")) { url ->
            tried += url
            if (url == "a") throw IOException() else if (url == "b") throw IllegalArgumentException() else url
        })
        assertEquals(listOf("a", "b", "c"), tried)
        // When every URL fails, an IOException comes out of attempt.
        assertThrows(IOException::class.java) { UpdateEndpoints.attempt(listOf("a", "b")) { throw IOException(it) } }
    }

    @Test
    fun integrityCopy() {
        // 100 bytes holding 0 to 99, so the digest and size are fully known.
        val data = ByteArray(100) { it.toByte() }
        val sha = MessageDigest.getInstance("SHA-256").digest(data).joinToString("") { "%02x".format(it) }
        val output = ByteArrayOutputStream()
        UpdateIntegrity.copy(data.inputStream(), output, UpdateApk("x86", "https://h/a.apk", sha, 100))
        assertTrue(data.contentEquals(output.toByteArray()))
        // Three failing cases: a declared size one short of the data, data one byte short of the
        // declared size, and a wrong digest. Each must throw IllegalArgumentException.
        for ((bytes, apk) in listOf(data to UpdateApk("x86", "u", sha, 99), data.copyOf(99) to UpdateApk("x86", "u", sha, 100), data to UpdateApk("x86", "u", "0".repeat(64), 100)))
            assertThrows(IllegalArgumentException::class.java) { UpdateIntegrity.copy(bytes.inputStream(), ByteArrayOutputStream(), apk) }
        assertThrows(IllegalStateException::class.java) {
            // The trailing block runs during the copy, and the error it throws must come out of
            // copy unchanged.
            UpdateIntegrity.copy(data.inputStream(), ByteArrayOutputStream(), UpdateApk("x86", "u", sha, 100)) { error("stopped") }
        }
    }
}
