package com.belvetec.ang.update

/** APK download for one ABI. */
data class UpdateApk(
    val abi: String,
    val url: String,
    val sha256: String,
    val size: Long,
)
