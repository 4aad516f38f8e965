/*
 * Streams an update APK from input to output and computes its SHA-256 as it goes. It rejects the
 * stream if it runs past the manifest's declared size or MAX_APK_BYTES, ends short of that size,
 * or hashes to a different digest.
 */
package com.belvetec.ang.update

import com.belvetec.ang.R
import com.belvetec.ang.i18n.AppText
import java.io.InputStream
import java.io.OutputStream
import java.security.MessageDigest

object UpdateIntegrity {
    fun copy(
        input: InputStream,
        output: OutputStream,
        expected: UpdateApk,
        checkpoint: () -> Unit = {}
    ) {
        val digest = MessageDigest.getInstance("SHA-256")
        val buffer = ByteArray(64 * 1024)
        var copied = 0L
        while (true) {
            // Runs before every read, so a caller can stop the copy between 64 KiB chunks by
            // throwing.
            checkpoint()
            val read = input.read(buffer)
            if (read < 0) break
            copied += read
            // Checked before the chunk is written, so output never receives bytes beyond either
            // limit.
            require(copied <= expected.size && copied <= UpdateManifest.MAX_APK_BYTES) {
                AppText.text(R.string.pro1_text_8bf7a5803c)
            }
            digest.update(buffer, 0, read)
            output.write(buffer, 0, read)
        }
        // These checks run after everything has been written, so a caller must discard output when
        // they throw.
        require(copied == expected.size) { AppText.text(R.string.pro1_text_e24327a11f) }
        // Renders two lowercase hex digits per byte, with a negative byte such as -1 giving "ff".
        // This matches the lowercased sha256 that parse stores.
        val actual = digest.digest().joinToString("") { "%02x".format(it) }
        require(actual == expected.sha256) { AppText.text(R.string.pro1_text_70c6a5a3ef) }
    }
}
