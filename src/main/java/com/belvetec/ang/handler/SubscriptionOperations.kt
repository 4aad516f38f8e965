/*
 * Manages the app's service subscription stored through MmkvManager: adding it, replacing its URL,
 * removing it, toggling automatic updates, archiving extra legacy subscriptions and keeping a
 * valid server selected. Every edit except ensureSelection runs inside locked, which pairs an
 * in-process monitor with an exclusive file lock so that edits are serialized. Replacement
 * downloads into a temporary subscription whose id sits in staged, so current, add and
 * reconcileLegacy ignore it while it exists. Most edits finish with ensureSelection so the
 * selected server still names a stored profile.
 */
package com.belvetec.ang.handler

import com.belvetec.ang.AngApplication
import com.belvetec.ang.BuildConfig
import com.belvetec.ang.R
import com.belvetec.ang.dto.SubscriptionUpdateResult
import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.dto.entities.SubscriptionCache
import com.belvetec.ang.dto.entities.SubscriptionItem
import com.belvetec.ang.i18n.AppText
import com.belvetec.ang.lte.LteStore
import com.belvetec.ang.settings.ClientPreferences
import com.belvetec.ang.subscription.ImportSelection
import com.belvetec.ang.subscription.ServiceSubscription
import com.belvetec.ang.tv.TvServerPolicy
import com.belvetec.ang.util.JsonUtil
import java.io.File
import java.io.RandomAccessFile
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

object SubscriptionOperations {
    private val monitor = Any()
    /**
     * Ids of temporary subscriptions created by replace. It adds each id before use and removes it
     * in its finally block.
     */
    private val staged = ConcurrentHashMap.newKeySet<String>()

    class PolicyRejected(val reason: Int) :
        IllegalArgumentException(AppText.text(reason))

    class ReplacementRejected :
        IllegalStateException(AppText.text(R.string.pro1_text_e62628b4fe))

    fun <T> locked(block: () -> T): T {
        // Nested calls from within a locked block already hold both the monitor and the file lock.
        if (Thread.holdsLock(monitor)) return block()
        // The monitor lets only one thread at a time request the channel lock. FileChannel.lock
        // then blocks until no other holder of the lock file remains.
        return synchronized(monitor) {
            RandomAccessFile(File(AngApplication.application.filesDir, "subscription-edit.lock"), "rw")
                .use { file ->
                    file.channel.lock().use { block() }
                }
        }
    }

    internal fun isStaged(id: String): Boolean = id in staged

    fun validUrl(value: String): Boolean = ServiceSubscription.valid(value)

    fun requireUrl(value: String): String = ServiceSubscription.normalize(value)
        ?: throw PolicyRejected(R.string.pro1_account_only_service)

    /**
     * Picks the first stored subscription whose URL passes ServiceSubscription.valid, skipping a
     * staged replacement. Returns null when none qualifies.
     */
    fun current(): SubscriptionCache? = MmkvManager.decodeSubscriptions()
        .firstOrNull { cache ->
            validUrl(cache.subscription.url) && !isStaged(cache.guid)
        }

    /**
     * Allows one link. If a non-blank, non-staged subscription exists, the new URL must normalize
     * to the same value, and only that subscription is refreshed. Returns the config count only
     * when exactly one subscription updated successfully, otherwise 0.
     */
    fun add(url: String): Int {
        val normalized = requireUrl(url)
        return locked {
            val existing = MmkvManager.decodeSubscriptions()
                .firstOrNull { cache ->
                    cache.subscription.url.isNotBlank() && !isStaged(cache.guid)
                }
            if (existing != null) {
                // The message block throws PolicyRejected itself, so the caller gets the one-link
                // reason rather than a plain message.
                require(
                    ServiceSubscription.normalize(existing.subscription.url) == normalized
                ) {
                    throw PolicyRejected(R.string.pro1_account_one_link)
                }
                val result = AngConfigManager.updateConfigViaSub(existing)
                return@locked if (result.successCount == 1) result.configCount else 0
            }
            val id = UUID.randomUUID().toString()
            val item = SubscriptionItem(
                remarks = "PRO1VPN",
                url = normalized,
                autoUpdate = true,
                updateInterval = ClientPreferences.number(
                    "pro1_sub_interval", 360, 15, 10080
                )
            )
            // The item is stored first so the update and syncOne find it under the new id.
            MmkvManager.encodeSubscription(id, item)
            val result = AngConfigManager.updateConfigViaSub(SubscriptionCache(id, item))
            SubscriptionUpdater.syncOne(id = id)
            if (result.successCount == 1) result.configCount else 0
        }
    }

    fun reconcileLegacy() {
        locked {
            val all = MmkvManager.decodeSubscriptions()
            val selectedId = MmkvManager.getSelectServer()?.let(MmkvManager::decodeServerConfig)
                ?.subscriptionId
            // Chooses the single subscription to keep from guid/url pairs and the subscription of
            // the currently selected profile.
            val keptId = ServiceSubscription.retainedId(
                all.map { cache -> cache.guid to cache.subscription.url },
                selectedId
            )
            val old = all.filter { cache ->
                cache.subscription.url.isNotBlank() && cache.guid != keptId &&
                    !isStaged(cache.guid)
            }
            if (old.isEmpty()) return@locked

            val directory = File(AngApplication.application.filesDir, "subscription-archive")
                .apply(File::mkdirs)
            // Each archived entry holds the subscription plus every profile id with its decoded
            // config and raw text, so the removed data can be recovered.
            val snapshot = old.map { cache ->
                mapOf(
                    "subscription" to cache,
                    "profiles" to MmkvManager.decodeServerList(cache.guid).map { id ->
                        mapOf(
                            "id" to id,
                            "profile" to MmkvManager.decodeServerConfig(id),
                            "raw" to MmkvManager.decodeServerRaw(id)
                        )
                    }
                )
            }
            // A timestamp plus a random UUID keeps repeated runs from overwriting an earlier
            // archive.
            File(
                directory, "legacy-${System.currentTimeMillis()}-${UUID.randomUUID()}.json"
            ).writeText(JsonUtil.toJson(snapshot))
            // remove re-enters locked on the same thread, so the holdsLock shortcut applies.
            old.forEach { cache -> remove(cache.guid) }
            ensureSelection()
        }
    }

    fun remove(id: String) {
        locked {
            SubscriptionUpdater.cancelOne(id = id)
            // LteStore data is cleared by URL before the subscription is deleted, while its URL
            // can still be read.
            MmkvManager.decodeSubscription(id)?.url?.let { url ->
                LteStore.clear(url)
            }
            MmkvManager.removeSubscription(id)
            ensureSelection()
        }
    }

    fun automatic(id: String, enabled: Boolean) {
        locked {
            // An unknown id is ignored. The interval is refreshed from the preference every time
            // the flag changes.
            val item = MmkvManager.decodeSubscription(id) ?: return@locked
            item.autoUpdate = enabled
            item.updateInterval = ClientPreferences.number(
                "pro1_sub_interval", 360, 15, 10080
            )
            MmkvManager.encodeSubscription(id, item)
            SubscriptionUpdater.syncOne(id = id)
        }
    }

    /**
     * Downloads the new URL into a staged copy and then moves the resulting profiles under the
     * original id. The original keeps its id, enabled flag and autoUpdate flag. On any failure the
     * finally block discards the copy and leaves the original untouched.
     */
    fun replace(id: String, url: String): Int = locked {
        val normalized = requireUrl(url)
        val old = MmkvManager.decodeSubscription(id)
            ?: error(AppText.text(R.string.pro1_text_6c6d266c63))
        // The duplicate check skips the subscription being replaced, so re-entering its own URL is
        // accepted.
        require(MmkvManager.decodeSubscriptions().none { cache ->
            cache.guid != id && ServiceSubscription.normalize(cache.subscription.url) == normalized
        }) { AppText.text(R.string.pro1_text_ddfd18f8d0) }

        val selectedId = MmkvManager.getSelectServer()
        val selected = selectedId?.let(MmkvManager::decodeServerConfig)
        val replacementId = UUID.randomUUID().toString()
        // Automatic updates stay off on the copy, so no scheduled update runs against it during
        // the swap.
        val replacement = old.copy(
            url = normalized,
            enabled = true,
            updateTime = -1,
            autoUpdate = false
        )
        staged += replacementId
        try {
            MmkvManager.encodeSubscription(replacementId, replacement)
            val result = AngConfigManager.updateConfigViaSub(
                SubscriptionCache(replacementId, replacement)
            )
            // Fails unless exactly one subscription updated and it produced at least one config.
            if (result.successCount != 1 || result.configCount <= 0) {
                throw ReplacementRejected()
            }

            val ids = MmkvManager.decodeServerList(replacementId)
            val profiles = ids.associateWith { profileId ->
                requireNotNull(MmkvManager.decodeServerConfig(profileId))
            }
            val saved = requireNotNull(MmkvManager.decodeSubscription(replacementId))
            val finished = saved.copy(
                enabled = old.enabled,
                autoUpdate = old.autoUpdate
            )

            // Only after the new profiles are read back are the original's old profiles dropped.
            // The new profiles are then re-pointed to the original id.
            MmkvManager.removeServerViaSubid(id)
            profiles.forEach { (profileId, profile) ->
                profile.subscriptionId = id
                MmkvManager.encodeProfileDirect(profileId, JsonUtil.toJson(profile))
            }
            MmkvManager.encodeServerList(ids, id)
            // The temporary subscription no longer lists the moved profiles when the finally block
            // removes it.
            MmkvManager.encodeServerList(mutableListOf(), replacementId)
            MmkvManager.encodeSubscription(id, finished)
            if (old.url != finished.url) LteStore.clear(old.url)

            // If the selection belonged to the replaced subscription, it moves to the matching new
            // profile, or to the first one. Otherwise the earlier selection is restored if that
            // profile still exists.
            if (selected?.subscriptionId == id) {
                MmkvManager.setSelectServer(
                    ImportSelection.matched(profiles.map { it.key to it.value }, selected)
                        ?: ids.first()
                )
            } else if (selectedId != null && MmkvManager.decodeServerConfig(selectedId) != null) {
                MmkvManager.setSelectServer(selectedId)
            }
            SubscriptionUpdater.syncOne(id = id)
            result.configCount
        } finally {
            MmkvManager.removeSubscription(replacementId)
            staged.remove(replacementId)
            ensureSelection()
        }
    }

    /**
     * On TV, only profiles whose remarks TvServerPolicy allows are candidates. For example, with
     * the selection "b" gone and servers [a, c], "a" is selected. With no candidates, TV clears
     * the selection to an empty string, while other builds leave it unchanged.
     */
    fun ensureSelection() {
        var servers: List<String> = MmkvManager.decodeAllServerList()
        if (BuildConfig.IS_TV) {
            servers = servers.filter { id ->
                MmkvManager.decodeServerConfig(id)
                    ?.let { profile -> TvServerPolicy.allows(profile.remarks) } == true
            }
        }
        if (MmkvManager.getSelectServer() !in servers) {
            if (servers.isNotEmpty()) {
                MmkvManager.setSelectServer(servers.first())
            } else if (BuildConfig.IS_TV) {
                MmkvManager.setSelectServer("")
            }
        }
    }
}
