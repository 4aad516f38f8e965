package com.belvetec.ang.dto.entities

data class SubscriptionItem(
    val remarks: String,
    val url: String,
    val enabled: Boolean = true,
    var autoUpdate: Boolean,
    /** Minutes between automatic refreshes. */
    var updateInterval: Int,
    /** When the last import succeeded; -1 when never. */
    val updateTime: Long = -1,
)
