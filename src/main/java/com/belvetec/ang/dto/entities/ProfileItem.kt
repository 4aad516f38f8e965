package com.belvetec.ang.dto.entities

/** A server of a subscription, as read from its share link. */
data class ProfileItem(
    val remarks: String,
    var subscriptionId: String,
    val server: String,
    val serverPort: Int,
)
