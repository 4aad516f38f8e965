package com.belvetec.ang.dto

data class SubscriptionUpdateResult(
    val successCount: Int = 0,
    val configCount: Int = 0,
)
