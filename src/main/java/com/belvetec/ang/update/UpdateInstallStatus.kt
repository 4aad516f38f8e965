/*
 * Builds a user-facing message for a PackageInstaller result. It picks a string resource by status
 * code and, for failures, appends a second string formatted with either an install error token
 * from the detail text or the numeric status.
 */
package com.belvetec.ang.update

import android.content.pm.PackageInstaller
import com.belvetec.ang.R
import com.belvetec.ang.i18n.AppText

/** User-facing text for package-installer status codes. */
object UpdateInstallStatus {
    fun describe(status: Int, detail: String?): String {
        val action = when (status) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> AppText.text(R.string.pro1_text_da791cc618)
            PackageInstaller.STATUS_SUCCESS -> AppText.text(R.string.pro1_text_6198e4606d)
            PackageInstaller.STATUS_FAILURE_BLOCKED -> AppText.text(R.string.pro1_text_17f14bf7ed)
            PackageInstaller.STATUS_FAILURE_ABORTED -> AppText.text(R.string.pro1_text_b148bcb657)
            PackageInstaller.STATUS_FAILURE_INVALID -> AppText.text(R.string.pro1_text_17a09310ff)
            PackageInstaller.STATUS_FAILURE_CONFLICT -> AppText.text(R.string.pro1_text_13d3daa39a)
            PackageInstaller.STATUS_FAILURE_STORAGE -> AppText.text(R.string.pro1_text_a8fd7f37ca)
            PackageInstaller.STATUS_FAILURE_INCOMPATIBLE -> AppText.text(R.string.pro1_text_56fdcad064)
            else -> AppText.text(R.string.pro1_text_971d76a00b)
        }
        // Takes the first token such as INSTALL_FAILED_… or INSTALL_PARSE_FAILED_…; a null detail
        // or no match gives null.
        val code = detail?.let { Regex("INSTALL_(?:PARSE_FAILED|FAILED)_[A-Z0-9_]+").find(it) }?.value
        // Pending user action (-1) and success (0) get no suffix; a failure such as status 4 with
        // no matching token in the detail appends "4".
        return action + if (status > 0) AppText.text(R.string.pro1_text_31a60d205f, code ?: status.toString()) else ""
    }
}
