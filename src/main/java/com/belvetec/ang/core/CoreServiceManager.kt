package com.belvetec.ang.core

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import com.belvetec.ang.service.ProxyVpnService
import java.lang.ref.SoftReference

object CoreServiceManager {
    @Volatile
    private var control: SoftReference<ServiceControl>? = null

    /** The VPN service registers itself when it comes up, and null when it goes down. */
    fun register(service: ServiceControl?) {
        control = service?.let(::SoftReference)
    }

    fun getServiceControl(): SoftReference<ServiceControl>? = control

    fun isRunning(): Boolean = control?.get() != null

    /** A foreground start, as OnDemandService calls this from the background. */
    fun startVService(context: Context) {
        ContextCompat.startForegroundService(context, Intent(context, ProxyVpnService::class.java))
    }
}
