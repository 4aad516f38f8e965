/*
 * Expands an update source URL into equivalent URLs on every listed host, then tries them in order
 * until one request succeeds. A URL is expanded only when official accepts it and its path is a
 * known feed path or matches the APK pattern. Anything else yields a list holding just the source.
 */
package com.belvetec.ang.update

import java.io.IOException
import java.net.URI

/** Equivalent manifest and APK URLs accepted for published updates. */
object UpdateEndpoints {
    val hosts = listOf("updates-primary.example", "updates-secondary.example")
    private const val FEED = "/updates/android/update.json"
    private const val TV_FEED = "/updates/android-tv/update.json"
    private val APK = Regex("/updates/android(?:-tv)?/[0-9]+\\.[0-9]+\\.[0-9]+/[A-Za-z0-9_.-]+\\.apk")

    /**
     * A parse error or a URI that fails any test gives null.
     */
    private fun official(url: String): URI? = runCatching {
        URI(url).takeIf { uri ->
            uri.scheme == "https" && uri.host in hosts && uri.port in listOf(-1, 443) &&
                uri.rawUserInfo == null && uri.rawQuery == null && uri.rawFragment == null
        }
    }.getOrNull()

    fun feeds(source: String): List<String> {
        val uri = official(source) ?: return listOf(source)
        if (uri.rawPath !in listOf(FEED, TV_FEED)) return listOf(source)
        // Order follows hosts, not the source, so a feed on the second host still tries the first
        // host first.
        return hosts.map { "https://$it${uri.rawPath}" }
    }

    fun apks(source: String): List<String> {
        val uri = official(source) ?: return listOf(source)
        if (uri.rawPath?.matches(APK) != true) return listOf(source)
        // The source host goes first and distinct drops its repeat, so a source on the second host
        // gives [second, first].
        return (listOf(uri.host) + hosts).distinct().map { "https://$it${uri.rawPath}" }
    }

    @Throws(IOException::class)
    fun <T> attempt(urls: List<String>, request: (String) -> T): T {
        // An empty list throws IllegalArgumentException before any request.
        require(urls.isNotEmpty())
        for (index in urls.indices) {
            try {
                return request(urls[index])
            } catch (error: IOException) {
                // IOException and IllegalArgumentException move on to the next URL, and only the
                // last URL's error is rethrown; other exceptions propagate at once.
                if (index == urls.lastIndex) throw error
            } catch (error: IllegalArgumentException) {
                if (index == urls.lastIndex) throw error
            }
        }
        throw IOException("Update unavailable")
    }
}
