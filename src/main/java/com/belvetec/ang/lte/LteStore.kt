package com.belvetec.ang.lte

import android.content.Context
import com.belvetec.ang.AngApplication

/** What the app keeps about a subscription's LTE servers, keyed by the subscription url. */
object LteStore {
    fun clear(url: String) {
        AngApplication.application.getSharedPreferences("pro1-lte", Context.MODE_PRIVATE).edit().remove(url).apply()
    }
}
