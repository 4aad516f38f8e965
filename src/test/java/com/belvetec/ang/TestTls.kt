/*
 * One certificate serves every Robolectric sandbox in the JVM. The first sandbox to evaluate
 * certificate writes the key pair to a PEM file named by process id, stores the certificate in a
 * PKCS12 trust store and points the javax.net.ssl system properties at it. Any later sandbox sees
 * the property already set and decodes that PEM file instead of generating a new key. server then
 * uses the certificate for TLS and answers by path.
 */
package com.belvetec.ang

import java.io.File
import java.security.KeyStore
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate

/**
 * A local HTTPS server whose certificate this JVM trusts: the trust store is set before the first
 * client is built, once a JVM, and each Robolectric sandbox reads the same certificate back.
 */
object TestTls {
    /**
     * The lazy value is computed once for each loaded copy of this object. The system property is
     * shared by the whole JVM, so it tells a later copy that a certificate already exists.
     */
    val certificate: HeldCertificate by lazy {
        // Including the process id keeps test JVMs that run at the same time from reading each
        // other's key.
        val pem = File(System.getProperty("java.io.tmpdir"), "ang-test-${ProcessHandle.current().pid()}.pem")
        if (System.getProperty("javax.net.ssl.trustStore") != null) return@lazy HeldCertificate.decode(pem.readText())
        val held = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()
        // The private key is written after the certificate, because decode needs both to rebuild a
        // HeldCertificate that can serve TLS.
        pem.writeText(held.certificatePem() + held.privateKeyPkcs8Pem())
        val store = File(pem.path + ".p12")
        // load(null, null) starts an empty store, which then holds the certificate as its only
        // trusted entry.
        store.outputStream().use { output ->
            KeyStore.getInstance("PKCS12").apply { load(null, null); setCertificateEntry("test", held.certificate) }
                .store(output, "secret".toCharArray())
        }
        // These properties only take effect for TLS clients built after this point, which is why
        // ProbeTest touches certificate before it builds any.
        System.setProperty("javax.net.ssl.trustStore", store.path)
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        System.setProperty("javax.net.ssl.trustStorePassword", "secret")
        held
    }

    /** Serves routes by path, and 404 for any other. */
    fun server(routes: Map<String, () -> MockResponse>): MockWebServer = MockWebServer().apply {
        // The server presents the shared certificate, which the trust store above makes valid for
        // localhost.
        useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory())
        dispatcher = object : Dispatcher() {
            // Matching on the encoded path ignores any query string; paths with no route get 404.
            override fun dispatch(request: RecordedRequest) = routes[request.url.encodedPath]?.invoke() ?: MockResponse(code = 404)
        }
        start()
    }
}
