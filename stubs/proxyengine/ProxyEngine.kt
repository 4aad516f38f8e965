// Stand-in for the native proxy engine that carries the tunnel's traffic, which is not rebuilt
// here: it only keeps what it was started with, so that the VPN service's code runs.
package proxyengine

import android.os.ParcelFileDescriptor

object ProxyEngine {
    @Volatile
    var config: String? = null
        private set

    /**
     * The tunnel argument is never read.
     */
    fun start(config: String, tunnel: ParcelFileDescriptor?) {
        this.config = config
    }

    fun stop() {
        config = null
    }
}
