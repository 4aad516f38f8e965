package com.belvetec.ang.core

/** The running VPN service, as CoreServiceManager hands it out. */
interface ServiceControl {
    fun stopService()
}
