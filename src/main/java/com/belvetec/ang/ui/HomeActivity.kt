package com.belvetec.ang.ui

import android.app.Activity
import android.content.Intent
import android.net.VpnService
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.belvetec.ang.core.CoreServiceManager
import com.belvetec.ang.settings.ClientPreferences

/** The home screen: one power button that connects and disconnects the VPN. */
class HomeActivity : Activity() {
    private lateinit var button: TvPowerButton
    private val handler = Handler(Looper.getMainLooper())
    /** The state a tap asked for, until the service has come up or gone down, or 10 s passed. */
    private var wanted: Boolean? = null
    private var waited = 0

    private val refresh = object : Runnable {
        override fun run() {
            val running = CoreServiceManager.isRunning()
            if (running == wanted || ++waited > 40) wanted = null
            button.connected = running
            button.pending = wanted != null
            button.invalidate()
            handler.removeCallbacks(this)
            if (wanted != null) handler.postDelayed(this, 250)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        button = TvPowerButton(this)
        button.setOnClickListener { toggle() }
        setContentView(button)
    }

    override fun onResume() {
        super.onResume()
        refresh.run()
    }

    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    private fun toggle() {
        if (wanted != null) return
        if (CoreServiceManager.isRunning()) {
            // The pause keeps on-demand from connecting again.
            ClientPreferences.set("pro1_manual_pause", true)
            CoreServiceManager.getServiceControl()?.get()?.stopService()
            expect(false)
        } else {
            ClientPreferences.set("pro1_manual_pause", false)
            val consent = VpnService.prepare(this)
            if (consent != null) startActivityForResult(consent, CONSENT) else connect()
        }
    }

    private fun connect() {
        CoreServiceManager.startVService(this)
        expect(true)
    }

    private fun expect(running: Boolean) {
        wanted = running
        waited = 0
        refresh.run()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == CONSENT && resultCode == RESULT_OK) connect()
    }

    companion object {
        private const val CONSENT = 1
    }
}
