package com.belvetec.ang.util

import java.io.IOException
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

object HttpUtil {
    private val client by lazy { OkHttpClient() }

    /** A GET of url; an answer outside 2xx throws IOException. */
    fun get(url: String): Response {
        val response = client.newCall(Request.Builder().url(url).build()).execute()
        if (!response.isSuccessful) {
            response.close()
            throw IOException("HTTP ${response.code} from $url")
        }
        return response
    }
}
