package com.belvetec.ang.tv

/** A TV has no mobile network, so servers marked LTE are not offered there. */
object TvServerPolicy {
    private val lte = Regex("\\bLTE\\b", RegexOption.IGNORE_CASE)

    fun allows(remarks: String): Boolean = !lte.containsMatchIn(remarks)
}
