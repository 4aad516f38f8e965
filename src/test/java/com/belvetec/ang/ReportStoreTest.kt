/*
 * Checks ReportStore against a fixed clock in a Robolectric files directory: how events are
 * trimmed and filtered, the order in which queued reports come out of next, what acknowledge
 * records, how probe metrics are batched, and the cap on the report queue.
 */
package com.belvetec.ang

import com.belvetec.ang.diagnostics.ReportSchema
import com.belvetec.ang.diagnostics.ReportStore
import java.io.File
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ReportStoreTest {
    /**
     * A fixed clock, so that every event's time can be compared exactly.
     */
    private val time = 1_700_000_000_000L
    private val store = ReportStore(File(RuntimeEnvironment.getApplication().filesDir, "diagnostics"), ReportSchema(), "1.0.0", "x86_64", "15", now = { time })

    @Test
    fun recordReportAndAcknowledge() {
        store.settings(automatic = true)
        // The 500-character message must come back cut to 200, and the token value must appear
        // nowhere in the stored events.
        store.record(mapOf("stage" to "connect", "code" to "E42", "message" to "m".repeat(500), "durationMs" to 12, "token" to "secret"))
        // The numeric code on this event must be dropped, while the string code on the first is
        // kept.
        store.record(mapOf("stage" to "probe", "code" to 7))
        val state = store.state()
        assertEquals(listOf(time, time), state.events.map { it["time"].asLong })
        assertEquals(listOf("connect", "probe"), state.events.map { it["stage"].asString })
        assertEquals(200, state.events[0]["message"].asString.length)
        assertFalse(state.events.toString().contains("secret") || state.events[1].has("code"))
        // With automatic reports on, recording produced one queued report.
        assertEquals(1, state.reports)
        val manual = store.report()
        // The automatic report must come out of next first, even though the manual one was queued
        // after it.
        val automatic = store.next()!!
        assertEquals("automatic", automatic["reason"].asString)
        // Acknowledging an id stores it as the receipt and takes that report off the queue, so
        // next then yields the manual one.
        store.acknowledge(automatic["id"].asString)
        assertEquals(automatic["id"].asString, store.state().receipt)
        assertEquals(manual, store.next()!!["id"].asString)
    }

    @Test
    fun metricBatchesAndQueueLimit() {
        repeat(49) { store.record(mapOf("stage" to "probe", "code" to "ok"), mapOf("network" to "wifi")) }
        store.record(mapOf("message" to "no stage"))
        // 49 staged events plus one without a stage must not yet form a batch; the next staged
        // event makes one.
        assertEquals(0, store.state().batches)
        store.record(mapOf("stage" to "probe"))
        assertEquals(1, store.state().batches)
        val entry = store.next()!!["events"].asJsonArray[0].asJsonObject
        // Context fields come first in each entry, ahead of time, stage and code.
        assertEquals(listOf("network", "time", "stage", "code"), entry.keySet().toList())
        store.settings(metrics = false)
        // Turning metrics off discards the pending batch, leaving next empty.
        assertEquals(0, store.state().batches)
        assertNull(store.next())
        repeat(8) { store.report() }
        // Eight reports fill the queue; the ninth must fail with an IOException carrying this
        // message.
        assertEquals("Очередь отчётов заполнена, попробуйте позже", assertThrows(IOException::class.java) { store.report() }.message)
    }
}
