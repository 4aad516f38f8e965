package com.belvetec.ang.handler

import android.net.Uri
import android.util.Base64
import com.belvetec.ang.dto.SubscriptionUpdateResult
import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.dto.entities.SubscriptionCache
import com.belvetec.ang.util.HttpUtil
import com.belvetec.ang.util.JsonUtil
import java.io.IOException
import java.util.UUID

object AngConfigManager {
    /** scheme://credentials@host:port[?params][#remarks] */
    private val link = Regex("""[A-Za-z][A-Za-z0-9+.-]*://[^@/?#\s]+@(\[[0-9A-Fa-f:.]+]|[^:/?#@\s]+):(\d{1,5})(?:\?[^#\s]*)?(?:#(.*))?""")

    /** Imports the subscription's share links in place of its old profiles. */
    fun updateConfigViaSub(cache: SubscriptionCache): SubscriptionUpdateResult {
        if (!cache.subscription.enabled) return SubscriptionUpdateResult()
        val body = try {
            HttpUtil.get(cache.subscription.url).use { it.body.string() }
        } catch (_: IOException) {
            return SubscriptionUpdateResult()
        }
        // The list comes plain or base64-encoded as a whole.
        val text = if (body.contains("://")) body else runCatching { String(Base64.decode(body, Base64.DEFAULT)) }.getOrDefault("")
        val imported = text.lines().map(String::trim).mapNotNull { line ->
            link.matchEntire(line)?.destructured?.let { (host, port, remarks) ->
                line to ProfileItem(Uri.decode(remarks), cache.guid, host, port.toInt())
            }
        }
        if (imported.isEmpty()) return SubscriptionUpdateResult()
        MmkvManager.removeServerViaSubid(cache.guid)
        val ids = imported.map { (line, profile) ->
            UUID.randomUUID().toString().also { id ->
                MmkvManager.encodeProfileDirect(id, JsonUtil.toJson(profile))
                MmkvManager.encodeServerRaw(id, line)
            }
        }
        MmkvManager.encodeServerList(ids.toMutableList(), cache.guid)
        MmkvManager.encodeSubscription(cache.guid, cache.subscription.copy(updateTime = System.currentTimeMillis()))
        SubscriptionOperations.ensureSelection()
        return SubscriptionUpdateResult(successCount = 1, configCount = ids.size)
    }
}
