/*
 * Keeps diagnostic events, pending metric entries and a queue of outgoing reports and metric
 * batches in one JSON file under dir. Every public method runs through edit, which locks, loads
 * and prunes the state, applies the change, then saves it by writing a temporary file and renaming
 * it. record cleans input through the schema, appends the event and any metric, and may seal a
 * batch or queue an automatic report. next and acknowledge let a sender take the oldest queued
 * item and drop it once delivered.
 */
package com.belvetec.ang.diagnostics

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.belvetec.ang.R
import com.belvetec.ang.i18n.AppText
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.util.UUID

class ReportStore(
    private val dir: File,
    private val schema: ReportSchema,
    private val version: String,
    private val arch: String,
    private val os: String,
    private val now: () -> Long = { System.currentTimeMillis() },
) {
    data class State(
        val automatic: Boolean,
        val metrics: Boolean,
        val reports: Int,
        val batches: Int,
        val receipt: String,
        val events: List<JsonObject>,
    )

    fun record(input: Map<String, Any?>, context: Map<String, String> = emptyMap()) = edit { state ->
        val event = schema.clean(input, now())
        state.array("events").add(event)
        if (enabled(state, "metricsEnabled", true)) schema.metric(event, context)?.let { state.array("metricsPending").add(it) }
        /**
         * Sealing at 50 happens before prune, which also caps metricsPending at 50, so a full set
         * of metrics moves into the queue instead of being trimmed.
         */
        if (state.array("metricsPending").size() >= 50) seal(state)
        prune(state)
        /**
         * An automatic report needs an event with a code, the flag on, and 300,000 ms since
         * lastAuto; at lastAuto 1,000,000 an event at 1,200,000 is skipped. lastAuto moves only
         * when the queue accepted the report.
         */
        if (event.has("code") && enabled(state, "automatic", false) &&
            now() - (state.get("lastAuto")?.asLong ?: 0L) >= 300_000L && queueReport(state, "automatic") != null
        ) state.addProperty("lastAuto", now())
        /**
         * Runs again because queueReport may have grown the queue past its limit of 28.
         */
        prune(state)
    }

    // Fails when 8 reports are already queued.
    fun report(): String = edit { state -> queueReport(state, "manual") ?: throw IOException(AppText.text(R.string.pro1_text_62632d35c8)) }

    fun next(): JsonObject? = edit { state ->
        seal(state)
        state.array("queue").firstOrNull()?.asJsonObject?.deepCopy()
    }

    fun acknowledge(id: String): Unit = edit { state ->
        val queue = state.array("queue")
        queue.firstOrNull { it.asJsonObject.get("id").asString == id }?.also {
            // Only reports, which carry a reason, set the receipt; metric batches do not.
            if (it.asJsonObject.has("reason")) state.addProperty("receipt", id)
            queue.remove(it)
        }
    }

    fun settings(automatic: Boolean? = null, metrics: Boolean? = null) = edit { state ->
        automatic?.let { state.addProperty("automatic", it) }
        metrics?.let { state.addProperty("metricsEnabled", it) }
        val queue = state.array("queue")
        // A null argument leaves that setting and its queued items unchanged; only turning a flag
        // off removes automatic reports or metric batches.
        for (item in queue.filter {
            val entry = it.asJsonObject
            val reason = entry.get("reason")
            automatic == false && reason?.asString == "automatic" || metrics == false && !entry.has("reason")
        })
            queue.remove(item)
        if (metrics == false) state.add("metricsPending", JsonArray())
    }

    fun state(): State = edit { state ->
        val queue = state.array("queue")
        State(
            enabled(state, "automatic", false),
            enabled(state, "metricsEnabled", true),
            queue.count { it.asJsonObject.has("reason") },
            queue.count { !it.asJsonObject.has("reason") },
            state.get("receipt")?.asString ?: "",
            state.array("events").map { it.asJsonObject.deepCopy() })
    }

    fun clearEvents() = edit { it.add("events", JsonArray()) }

    private fun seal(state: JsonObject) {
        val batch = state.array("metricsPending")
        if (batch.isEmpty) return
        val queue = state.array("queue")
        // Holds at most 20 metric batches by dropping the oldest.
        if (queue.count { !it.asJsonObject.has("reason") } >= 20)
            queue.remove(queue.first { !it.asJsonObject.has("reason") })
        queue.add(base().apply { add("events", batch.deepCopy()) })
        state.add("metricsPending", JsonArray())
    }

    private fun queueReport(state: JsonObject, reason: String): String? {
        val queue = state.array("queue")
        // Returns null instead of queueing past 8 reports.
        if (queue.count { it.asJsonObject.has("reason") } >= 8) return null
        val event = base().apply {
            addProperty("reason", reason)
            addProperty("platform", "android")
            addProperty("arch", arch)
            // Keeps os only if it is 1 to 40 digits and dots, otherwise sends "0".
            addProperty("osRelease", if (os.matches(Regex("[0-9.]{1,40}"))) os else "0")
            add("events", state.array("events").deepCopy())
        }
        queue.add(event)
        return event.get("id").asString
    }

    private fun base() = JsonObject().apply {
        addProperty("schema", 1)
        addProperty("id", UUID.randomUUID().toString())
        addProperty("version", version)
        addProperty("createdAt", now())
    }

    private fun enabled(state: JsonObject, key: String, default: Boolean) = state.get(key)?.asBoolean ?: default

    private fun prune(state: JsonObject) {
        // Keeps items from the last 604,800,000 ms (seven days); an item without a timestamp
        // counts as 0 and is dropped, and takeLast keeps the newest.
        val cutoff = now() - 604_800_000L
        for ((name, limit) in listOf("events" to 400, "metricsPending" to 50, "queue" to 28)) {
            val array = state.array(name)
            val list = array.filter { (it.asJsonObject.get(if (name == "queue") "createdAt" else "time")?.asLong ?: 0L) >= cutoff }
                .takeLast(limit)
            JsonArray().also { copy -> list.forEach { copy.add(it) } }.let { state.add(name, it) }
        }
        // Keep at most 200 of the newest probe events and 200 of the newest other events.
        val counts = mutableMapOf<Boolean, Int>()
        // Walks newest first with one counter for probe events and one for others, so each kind
        // keeps its 200 newest.
        val kept = state.array("events").reversed().mapNotNull {
            val probe = it.asJsonObject.get("stage")?.asString == "probe"
            (counts[probe] ?: 0).plus(1).also { total -> counts[probe] = total }
                .takeIf { total -> total <= 200 }?.let { _ -> it }
        }.reversed()
        state.add("events", JsonArray().also { copy -> kept.forEach { copy.add(it) } })
        val events = state.array("events")
        // Drops the oldest events until the serialized array is at most 110,000 bytes.
        while (events.toString().toByteArray().size > 110_000) events.remove(0)
    }

    private fun JsonObject.array(name: String): JsonArray = getAsJsonArray(name)

    // The shared monitor guards threads of this process, since a second FileChannel lock from the
    // same JVM would throw instead of waiting; the file lock guards other processes.
    private fun <T> edit(transform: (JsonObject) -> T): T = synchronized(processLock) {
        check(dir.isDirectory || dir.mkdirs())
        RandomAccessFile(File(dir, "state.lock"), "rw").use { locked ->
            locked.channel.lock().use {
                val file = File(dir, "state.json")
                val state = if (file.exists()) JsonParser.parseString(file.readText()).asJsonObject else JsonObject()
                listOf("events", "metricsPending", "queue").forEach { key -> if (!state.has(key)) state.add(key, JsonArray()) }
                // Pruning on load trims state saved before limits or time passed.
                prune(state)
                val result = transform(state)
                val temporary = File(dir, "state.tmp")
                FileOutputStream(temporary).use { output ->
                    output.write(state.toString().toByteArray())
                    // Syncing before the rename means state.json is only replaced by fully written
                    // data.
                    output.fd.sync()
                }
                check(temporary.renameTo(file)) { "Cannot save diagnostic state" }
                result
            }
        }
    }

    companion object {
        private val processLock = Any()
    }
}
