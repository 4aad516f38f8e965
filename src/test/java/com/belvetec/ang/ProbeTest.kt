/*
 * Exercises ParallelProbeBatch and ProfileProbeTransport.measure. The batch helper funnels every
 * callback into one synchronized log: probe results as "id=value", progress as "done/total" and
 * the finish as "end <flag>". The finish callback also releases the latch that the tests wait on.
 * measure is driven through a MockWebServer that acts as an authenticating HTTP proxy.
 */
package com.belvetec.ang

import com.belvetec.ang.service.ParallelProbeBatch
import com.belvetec.ang.service.ProfileProbeTransport
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.Credentials
import okhttp3.Headers.Companion.headersOf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ProbeTest {
    private fun batch(ids: List<String>, probe: (String) -> Long, finished: CountDownLatch, log: MutableList<String>) =
        ParallelProbeBatch(ids, 2, probe, { id, value -> log += "$id=$value" }, { done, total, _ -> log += "$done/$total" }, { log += "end $it"; finished.countDown() })

    @Test
    fun batchProbesEachIdOnce() {
        val finished = CountDownLatch(1)
        val log = Collections.synchronizedList(mutableListOf<String>())
        // The duplicate "a" must be probed and reported once. "b" throws and is reported as -1,
        // and the others report their first character's code, 97 and 99.
        batch(listOf("a", "b", "c", "a"), { id -> if (id == "b") error("down") else id[0].code.toLong() }, finished, log).start()
        assertTrue(finished.await(10, TimeUnit.SECONDS))
        assertEquals(setOf("a=97", "b=-1", "c=99"), log.filter { "=" in it }.toSet())
        // Progress counts only the three distinct ids. In this run, which is not cancelled, the
        // end entry carries false.
        assertEquals(listOf("1/3", "2/3", "3/3", "end false"), log.filter { "=" !in it })
    }

    @Test
    fun cancelEndsTheBatch() {
        val finished = CountDownLatch(1)
        val log = Collections.synchronizedList(mutableListOf<String>())
        val started = CountDownLatch(2)
        // Each probe sleeps ten seconds, so the two probes counted by started are still running
        // when cancel is called.
        val batch = batch(listOf("a", "b", "c"), { started.countDown(); Thread.sleep(10_000); 1 }, finished, log)
        batch.start()
        assertTrue(started.await(10, TimeUnit.SECONDS))
        batch.cancel()
        Thread.sleep(100)
        // After cancel, only the end entry, flagged true, may be in the log; the short sleep gives
        // any stray result or progress callback time to arrive.
        assertEquals(listOf("end true"), log)
    }

    @Test
    fun latencyThroughTheLocalProxy() {
        // Clients read the trust store once a JVM: it is set before the first is built.
        TestTls.certificate
        MockWebServer().use { proxy ->
            proxy.dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest) = when {
                    // Without these Basic credentials the proxy answers 407 with a challenge. The
                    // probe.test host is never resolved, because every request goes to the proxy
                    // port.
                    request.headers["Proxy-Authorization"] != Credentials.basic("probe", "pw") ->
                        MockResponse(code = 407, headers = headersOf("Proxy-Authenticate", "Basic realm=\"probe\""))
                    request.target.endsWith("/ok") -> MockResponse(body = "x".repeat(100_000))
                    else -> MockResponse(code = 503)
                }
            }
            proxy.start()
            // A 100 000 byte body must give a value of at least 1, while the 503 route must give
            // -1.
            assertTrue(ProfileProbeTransport.measure(proxy.port, "pw", "http://probe.test/ok", "GET", 5000) >= 1)
            assertEquals(-1L, ProfileProbeTransport.measure(proxy.port, "pw", "http://probe.test/down", "HEAD", 5000))
        }
    }
}
