package com.belvetec.ang.settings

/** Whether the on-demand mode allows a connection on the networks at hand. */
object NetworkRule {
    fun matches(mode: String, wifi: Boolean, cellular: Boolean, any: Boolean): Boolean = when (mode) {
        "always" -> any
        "wifi" -> wifi
        "cellular" -> cellular
        else -> false
    }
}
