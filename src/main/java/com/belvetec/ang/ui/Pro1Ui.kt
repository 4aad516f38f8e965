package com.belvetec.ang.ui

/** The app's colours. */
object Pro1Ui {
    val green = 0xFF2E7D32.toInt()
    val purple = 0xFF6A3DE8.toInt()
    val ink = 0xFF1A1A2E.toInt()
    val onAccent = 0xFFFFFFFF.toInt()
}
