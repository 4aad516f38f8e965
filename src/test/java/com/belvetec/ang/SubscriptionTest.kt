/*
 * Drives SubscriptionOperations and SubscriptionUpdateWorker against a local HTTPS server from
 * TestTls. Three tokens are served: A returns the mutable body first, Base64-encoded; B returns
 * three plain ss links; and C returns 500. The tests check the saved profiles and selection in
 * MmkvManager, the rules for which subscription links are allowed, and the periodic refresh work
 * enqueued under "pro1-subscription-<guid>".
 */
package com.belvetec.ang

import android.util.Base64
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.workDataOf
import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.dto.entities.SubscriptionItem
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.SubscriptionOperations
import com.belvetec.ang.handler.SubscriptionUpdateWorker
import com.belvetec.ang.util.JsonUtil
import java.io.File
import kotlinx.coroutines.runBlocking
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SubscriptionTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var server: MockWebServer
    /**
     * Holds two links, one of them with an IPv6 host, plus a line that is not a link. It is a var
     * because the route reads it at each request, so a test can change what the next refresh sees.
     */
    private var first = "vless://id@a.example:443?security=tls#Moscow\ntrojan://pw@[2001:db8::1]:8443#Riga%20West\nnot a link"

    @Before
    fun serve() {
        server = TestTls.server(mapOf(
            "/sub/AAAAAAAAAAAAAAAA" to { MockResponse(body = Base64.encodeToString(first.toByteArray(), Base64.DEFAULT)) },
            "/sub/BBBBBBBBBBBBBBBB" to { MockResponse(body = "ss://k@d.example:2#Oslo\nss://k@c.example:1#Riga%20West\nss://k@e.example:3#Paris") },
            "/sub/CCCCCCCCCCCCCCCC" to { MockResponse(code = 500) },
        ))
    }

    @After
    fun stop() = server.close()

    /**
     * Builds an HTTPS link to the test server whose /sub/ segment is the given letter repeated 16
     * times.
     */
    private fun link(token: Char) = server.url("/sub/" + token.toString().repeat(16)).toString()
    private fun remarks(id: String) = MmkvManager.decodeServerConfig(id)!!.remarks
    private fun profiles(id: String) = MmkvManager.decodeServerList(id).map(::remarks)
    /**
     * Only ENQUEUED entries count, so cancelled work does not show up.
     */
    private fun work(id: String) = WorkManager.getInstance(app).getWorkInfosForUniqueWork("pro1-subscription-$id").get()
        .filter { it.state == WorkInfo.State.ENQUEUED }

    @Test
    fun addRefreshAndLinkRules() {
        // add returns the number of profiles saved: 2, because the line that is not a link is
        // skipped.
        assertEquals(2, SubscriptionOperations.add(link('A')))
        val id = SubscriptionOperations.current()!!.guid
        // Profile names come from the link fragment, with %20 decoded.
        assertEquals(listOf("Moscow", "Riga West"), profiles(id))
        // The IPv6 host is compared with its brackets trimmed, since it may be stored with or
        // without them.
        assertEquals("2001:db8::1", MmkvManager.decodeServerConfig(MmkvManager.decodeServerList(id)[1])!!.server.trim('[', ']'))
        assertEquals(MmkvManager.decodeServerList(id).first(), MmkvManager.getSelectServer())
        // add enqueues exactly one automatic refresh for the new subscription.
        assertEquals(1, work(id).size)
        first = "ss://k@f.example:4#Kyiv"
        // Adding the same link again refreshes the existing subscription in place, replacing its
        // two profiles with the one in the new body.
        assertEquals(1, SubscriptionOperations.add(link('A')))
        assertEquals(listOf("Kyiv"), profiles(id))
        // A second link with a different token is refused with the one-link reason.
        assertEquals(R.string.pro1_account_one_link,
            assertThrows(SubscriptionOperations.PolicyRejected::class.java) { SubscriptionOperations.add(link('B')) }.reason)
        // A query string, a plain http scheme, a short token and user info in the URL must each be
        // refused with the only-service reason.
        for (url in listOf(link('A') + "?x=1", "http://h/sub/AAAAAAAAAAAAAAAA", "https://h/sub/short", "https://u@h/sub/AAAAAAAAAAAAAAAA"))
            assertEquals(R.string.pro1_account_only_service,
                assertThrows(SubscriptionOperations.PolicyRejected::class.java) { SubscriptionOperations.add(url) }.reason)
    }

    @Test
    fun replaceKeepsIdAndSelection() {
        SubscriptionOperations.add(link('A'))
        val id = SubscriptionOperations.current()!!.guid
        MmkvManager.setSelectServer(MmkvManager.decodeServerList(id)[1])
        // replace keeps the guid and returns the new profile count. The selection was on Riga
        // West, which is at index 1 in both lists, and it must stay on that entry.
        assertEquals(3, SubscriptionOperations.replace(id, link('B')))
        assertEquals(id, SubscriptionOperations.current()!!.guid)
        assertEquals(listOf("Oslo", "Riga West", "Paris"), profiles(id))
        assertEquals(MmkvManager.decodeServerList(id)[1], MmkvManager.getSelectServer())
        val selected = MmkvManager.getSelectServer()
        // Token C answers 500, so the replacement is refused and the profiles and selection must
        // stay as they were.
        assertThrows(SubscriptionOperations.ReplacementRejected::class.java) { SubscriptionOperations.replace(id, link('C')) }
        assertEquals(listOf("Oslo", "Riga West", "Paris"), profiles(id))
        assertEquals(selected, MmkvManager.getSelectServer())
        assertEquals(1, MmkvManager.decodeSubscriptions().size)
        MmkvManager.encodeSubscription("2", SubscriptionItem("legacy", link('A'), autoUpdate = false, updateInterval = 60))
        // With a second subscription stored, replacing with link A plus a trailing slash must
        // throw IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { SubscriptionOperations.replace(id, link('A') + "/") }
    }

    @Test
    fun automaticOffAndRemove() {
        SubscriptionOperations.add(link('A'))
        val id = SubscriptionOperations.current()!!.guid
        first = "ss://k@f.example:4#Kyiv"
        // Runs the worker directly with the guid as input, the way scheduled work would call it,
        // after the served body has changed to one profile.
        runBlocking { TestListenableWorkerBuilder<SubscriptionUpdateWorker>(app).setInputData(workDataOf("subscription" to id)).build().doWork() }
        assertEquals(listOf("Kyiv"), profiles(id))
        // After the refresh, the selection moves to the only remaining profile.
        assertEquals(MmkvManager.decodeServerList(id).single(), MmkvManager.getSelectServer())
        SubscriptionOperations.automatic(id, false)
        // Turning automatic refresh off cancels the enqueued work.
        assertTrue(work(id).isEmpty())
        SubscriptionOperations.remove(id)
        assertTrue(MmkvManager.decodeSubscriptions().isEmpty() && MmkvManager.decodeAllServerList().isEmpty())
        // After remove, the selection is null, unlike the empty string that ensureSelection
        // leaves.
        assertNull(MmkvManager.getSelectServer())
    }

    @Test
    fun reconcileLegacyArchivesOthers() {
        // Three legacy subscriptions, one each on a foreign URL, link A and link B, each owning
        // one profile named p<id>.
        for ((id, url) in listOf("1" to "https://old.example/list", "2" to link('A'), "3" to link('B'))) {
            MmkvManager.encodeSubscription(id, SubscriptionItem("legacy", url, autoUpdate = false, updateInterval = 60))
            MmkvManager.encodeProfileDirect("p$id", JsonUtil.toJson(ProfileItem("server $id", id, "h", 1)))
            MmkvManager.encodeServerList(mutableListOf("p$id"), id)
        }
        MmkvManager.setSelectServer("p3")
        SubscriptionOperations.reconcileLegacy()
        // Only subscription 3, which holds the selected profile, remains. Subscription 2 is
        // dropped as well, even though its link has the allowed form.
        assertEquals(listOf("3"), MmkvManager.decodeSubscriptions().map { it.guid })
        assertEquals(listOf("p3"), MmkvManager.decodeAllServerList())
        val archive = File(app.filesDir, "subscription-archive").listFiles()!!.single().readText()
        // Both dropped subscriptions go into a single archive file, and the kept one stays out of
        // it.
        assertTrue(archive.contains("server 1") && archive.contains("server 2") && !archive.contains("server 3"))
    }
}
