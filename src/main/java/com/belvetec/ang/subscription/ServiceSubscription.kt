package com.belvetec.ang.subscription

import java.net.URI
import java.util.Locale

/** The service's own subscription links: https://host[:port]/sub/TOKEN. */
object ServiceSubscription {
    private val path = Regex("/sub/([A-Za-z0-9_-]{16,})/?")

    fun normalize(url: String): String? {
        val uri = runCatching { URI(url) }.getOrNull() ?: return null
        val token = path.matchEntire(uri.rawPath ?: "")?.groupValues?.get(1) ?: return null
        if (uri.scheme != "https" || uri.host.isNullOrEmpty() || uri.rawUserInfo != null ||
            uri.rawQuery != null || uri.rawFragment != null
        ) return null
        val port = if (uri.port == -1 || uri.port == 443) "" else ":${uri.port}"
        return "https://${uri.host.lowercase(Locale.ROOT)}$port/sub/$token"
    }

    fun valid(url: String): Boolean = normalize(url) != null

    /** The selected subscription when its url is a service link, else the first that is. */
    fun retainedId(subscriptions: List<Pair<String, String>>, selected: String?): String? =
        subscriptions.firstOrNull { (id, url) -> id == selected && valid(url) }?.first
            ?: subscriptions.firstOrNull { (_, url) -> valid(url) }?.first
}
