package com.belvetec.ang.handler

import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.dto.entities.SubscriptionCache
import com.belvetec.ang.dto.entities.SubscriptionItem
import com.belvetec.ang.util.JsonUtil
import com.tencent.mmkv.MMKV

/** The stores of the selection, the subscriptions and their profiles. */
object MmkvManager {
    private const val SELECTED = "selected-server"
    private val main get() = MMKV.mmkvWithID("main", MMKV.MULTI_PROCESS_MODE)
    private val subscriptions get() = MMKV.mmkvWithID("subscriptions", MMKV.MULTI_PROCESS_MODE)
    private val profiles get() = MMKV.mmkvWithID("profiles", MMKV.MULTI_PROCESS_MODE)
    private val raws get() = MMKV.mmkvWithID("profile-raw", MMKV.MULTI_PROCESS_MODE)

    fun getSelectServer(): String? = main.decodeString(SELECTED)

    fun setSelectServer(id: String) {
        main.encode(SELECTED, id)
    }

    /** Sorted by id, so the order is stable. */
    fun decodeSubscriptions(): List<SubscriptionCache> = subscriptions.allKeys().orEmpty().sorted()
        .mapNotNull { id -> decodeSubscription(id)?.let { SubscriptionCache(id, it) } }

    fun decodeSubscription(id: String): SubscriptionItem? =
        subscriptions.decodeString(id)?.let { JsonUtil.fromJson(it, SubscriptionItem::class.java) }

    fun encodeSubscription(id: String, item: SubscriptionItem) {
        subscriptions.encode(id, JsonUtil.toJson(item))
    }

    /** Removes the subscription with every profile still in its list. */
    fun removeSubscription(id: String) {
        removeServerViaSubid(id)
        subscriptions.removeValueForKey(id)
    }

    fun decodeServerConfig(id: String): ProfileItem? =
        profiles.decodeString(id)?.let { JsonUtil.fromJson(it, ProfileItem::class.java) }

    fun decodeServerRaw(id: String): String? = raws.decodeString(id)

    fun encodeServerRaw(id: String, raw: String) {
        raws.encode(id, raw)
    }

    fun encodeProfileDirect(id: String, json: String) {
        profiles.encode(id, json)
    }

    /** The ids of a subscription's profiles, in import order. */
    fun decodeServerList(subscriptionId: String): MutableList<String> =
        main.decodeString("servers-$subscriptionId")
            ?.let { JsonUtil.fromJson(it, Array<String>::class.java).toMutableList() } ?: mutableListOf()

    fun encodeServerList(ids: MutableList<String>, subscriptionId: String) {
        main.encode("servers-$subscriptionId", JsonUtil.toJson(ids))
    }

    fun decodeAllServerList(): List<String> = decodeSubscriptions().flatMap { decodeServerList(it.guid) }

    /** Removes the subscription's profiles, and the selection when it was one of them. */
    fun removeServerViaSubid(subscriptionId: String) {
        val ids = decodeServerList(subscriptionId)
        if (getSelectServer() in ids) main.removeValueForKey(SELECTED)
        ids.forEach { id ->
            profiles.removeValueForKey(id)
            raws.removeValueForKey(id)
        }
        main.removeValueForKey("servers-$subscriptionId")
    }
}
