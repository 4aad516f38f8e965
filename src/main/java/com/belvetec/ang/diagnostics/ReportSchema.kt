package com.belvetec.ang.diagnostics

import com.google.gson.JsonObject

/** What a diagnostic event may carry, and the metric entry made from it. */
class ReportSchema {
    /** Only stage, code, a short message and a duration of their types are kept, stamped with now. */
    fun clean(input: Map<String, Any?>, now: Long): JsonObject = JsonObject().apply {
        (input["stage"] as? String)?.let { addProperty("stage", it) }
        (input["code"] as? String)?.let { addProperty("code", it) }
        (input["message"] as? String)?.let { addProperty("message", it.take(MESSAGE)) }
        (input["durationMs"] as? Number)?.let { addProperty("durationMs", it) }
        addProperty("time", now)
    }

    /** The event's time, stage and code with the context's entries; null without a stage. */
    fun metric(event: JsonObject, context: Map<String, String>): JsonObject? {
        if (!event.has("stage")) return null
        return JsonObject().apply {
            context.forEach { (key, value) -> addProperty(key, value) }
            listOf("time", "stage", "code").forEach { key -> event.get(key)?.let { add(key, it) } }
        }
    }

    companion object {
        const val MESSAGE = 200
    }
}
