/*
 * Runs AppUpdateWorker end to end against a local HTTPS feed. The manifest route reads versionCode
 * and sha at each request, so a test can change them before a check or download. The
 * pro1_update_source preference points the worker at that feed. The tests check the unique work it
 * enqueues, the notifications posted (read through Robolectric shadows), the files kept under the
 * updates directory, and the content URI of the installer intent.
 */
package com.belvetec.ang

import android.app.Notification
import android.app.NotificationManager
import android.preference.PreferenceManager
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.workDataOf
import com.belvetec.ang.update.AppUpdateWorker
import com.belvetec.ang.update.UpdateEndpoints
import com.belvetec.ang.util.HttpUtil
import java.io.File
import java.security.MessageDigest
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A seeded generator gives the same 3000 bytes in every run, and sha is their lower-case hex
     * digest.
     */
    private val apk = Random(7).nextBytes(3000)
    private var versionCode = 2
    private var sha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
    private lateinit var server: MockWebServer
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
    private val updates get() = File(app.filesDir, "updates").listFiles().orEmpty().toList()

    @Before
    fun serve() {
        server = TestTls.server(mapOf(
            "/update.json" to { MockResponse(body = """{"schemaVersion":1,"packageName":"com.belvetec.ang","versionCode":$versionCode,"versionName":"1.1.0","minSdk":24,"apks":[{"abi":"universal","url":"${server.url("/app.apk")}","sha256":"$sha","size":${apk.size}}]}""") },
            "/app.apk" to { MockResponse.Builder().body(Buffer().write(apk)).build() },
        ))
        // Written before any test body runs, so that every check reads the test feed.
        setting { putString("pro1_update_source", server.url("/update.json").toString()) }
    }

    @After
    fun stop() = server.close()

    /**
     * commit writes the change synchronously, so the worker sees it at once.
     */
    private fun setting(edit: android.content.SharedPreferences.Editor.() -> Unit) =
        PreferenceManager.getDefaultSharedPreferences(app).edit().apply(edit).commit()

    private fun works(name: String) = WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get()
        .filter { it.state == WorkInfo.State.ENQUEUED }

    /**
     * Calls the worker directly with the download flag set, instead of waiting for the queue to
     * run it.
     */
    private fun download() = runBlocking {
        TestListenableWorkerBuilder<AppUpdateWorker>(app).setInputData(workDataOf("pro1vpn-application-download" to true)).build().doWork()
    }

    @Test
    fun scheduleAtStartAndCancelWhenOff() {
        // No test code has scheduled anything yet, so this periodic check must have been enqueued
        // when the application started.
        assertEquals(1, works("pro1vpn-application-update").size)
        runBlocking { AppUpdateWorker.checkNow(app) }
        setting { putBoolean("pro1_update_enabled", false) }
        AppUpdateWorker.schedule(app)
        assertTrue(works("pro1vpn-application-update").isEmpty() && works("pro1vpn-application-download").isEmpty())
        // In checkDownloadAndInstall the same check posts a notification, so turning updates off
        // must remove it as well as cancel both works.
        assertTrue(notifications.isEmpty())
    }

    @Test
    fun checkDownloadAndInstall() {
        runBlocking { AppUpdateWorker.checkNow(app) }
        assertEquals("Доступно обновление", notifications.single().extras.getString(Notification.EXTRA_TEXT))
        // Finding an update also enqueues the download work.
        assertEquals(1, works("pro1vpn-application-download").size)

        // After a successful download, a single notification remains, and it carries the install
        // intent.
        assertEquals(ListenableWorker.Result.success(), download())
        val install = shadowOf(notifications.single().contentIntent).savedIntent
        assertEquals("application/vnd.android.package-archive", install.type)
        // The content URI in the intent must serve exactly the served APK bytes.
        assertArrayEquals(apk, app.contentResolver.openInputStream(install.data!!)!!.use { it.readBytes() })
    }

    @Test
    fun badDigestLeavesNoFileAndNoUpdateClears() {
        sha = "0".repeat(64)
        // The digest does not match, so the download fails and no file, partial or whole, may stay
        // in the updates directory.
        assertEquals(ListenableWorker.Result.failure(), download())
        assertTrue(updates.isEmpty())
        runBlocking { AppUpdateWorker.checkNow(app) }
        versionCode = 1
        runBlocking { AppUpdateWorker.checkNow(app) }
        // Once the feed offers versionCode 1, a second check leaves no update notification.
        assertTrue(notifications.isEmpty())
    }

    @Test
    fun nextFeedAnswersWhenFirstFails() {
        // The 404 from /gone.json has to surface as an exception for attempt to move on to the
        // second feed.
        val body = UpdateEndpoints.attempt(listOf(server.url("/gone.json"), server.url("/update.json")).map { it.toString() }) { url ->
            HttpUtil.get(url).use { it.body.string() }
        }
        assertTrue(body.contains("\"versionCode\":2"))
    }
}
