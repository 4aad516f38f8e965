/*
 * Times one HTTP request sent through a local HTTP proxy at the given port, using basic proxy
 * credentials. It returns the elapsed milliseconds, at least 1, for a 2xx reply and -1 for any
 * other status. Network errors and timeouts are thrown to the caller. Each call builds its own
 * client and shuts it down afterward.
 */
package com.belvetec.ang.service

import java.net.InetSocketAddress
import java.net.Proxy
import java.util.concurrent.TimeUnit
import okhttp3.Credentials
import okhttp3.OkHttpClient
import okhttp3.Request

object ProfileProbeTransport {
    fun measure(port: Int, password: String, url: String, method: String, timeoutMs: Int): Long {
        require(method == "GET" || method == "HEAD")
        require(port in 1..65535 && timeoutMs > 0)
        val client = OkHttpClient.Builder()
            .proxy(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", port)))
            .proxyAuthenticator { _, response -> response.request.takeIf { it.header("Proxy-Authorization") == null }?.newBuilder()?.header("Proxy-Authorization", Credentials.basic("probe", password))?.build() }
            .followRedirects(false).followSslRedirects(false).retryOnConnectionFailure(false)
            .connectTimeout(timeoutMs.toLong(), TimeUnit.MILLISECONDS).readTimeout(timeoutMs.toLong(), TimeUnit.MILLISECONDS).callTimeout(timeoutMs.toLong(), TimeUnit.MILLISECONDS).build()
        val nanos = System.nanoTime()
        return try {
            // The timing covers the connect, the reply headers and, for GET, reading the body.
            client.newCall(Request.Builder().url(url).method(method, null).build()).execute().use { response ->
                if (response.code !in 200..299) return -1L
                // Read at most 64 KiB of the body
                if (method == "GET") response.body.byteStream().use { input ->
                    var remaining = 65536
                    val buffer = ByteArray(8192)
                    // A body of 100 KiB stops after eight 8192-byte reads totaling 65536 bytes,
                    // while a shorter body ends at end of stream.
                    while (remaining > 0) { val read = input.read(buffer, 0, minOf(buffer.size, remaining)); if (read < 0) break; remaining -= read }
                }
                ((System.nanoTime() - nanos) / 1_000_000L).coerceAtLeast(1L)
            }
        } finally {
            // Without this, the client's pooled connections and dispatcher threads would stay
            // alive after each measurement.
            client.connectionPool.evictAll()
            client.dispatcher.executorService.shutdown()
        }
    }
}
