/*
 * Keeps a foreground service running while the on-demand mode preference is not "off", and starts
 * or stops the core VPN service based on the device's non-VPN networks. Network callbacks and the
 * start command both lead to the `apply` runnable on the main looper. `apply` calls `evaluate`,
 * which reads the mode again, classifies the validated networks and, through
 * `NetworkRule.matches`, decides whether to stop the core, leave it alone or start it. `sync` is
 * the entry point that starts or stops the service to match the preference.
 */
package com.belvetec.ang.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.belvetec.ang.R
import com.belvetec.ang.core.CoreServiceManager
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.i18n.AppText
import com.belvetec.ang.settings.ClientPreferences
import com.belvetec.ang.settings.NetworkRule
import com.belvetec.ang.ui.HomeActivity

class OnDemandService : Service() {
    private val handler = Handler(Looper.getMainLooper())
    private lateinit var cm: ConnectivityManager
    /**
     * Removing pending copies before reposting keeps at most one scheduled run, so the check
     * repeats every 60 seconds until the mode becomes "off".
     */
    private val apply = object : Runnable { override fun run() { evaluate(); if (ClientPreferences.string("pro1_on_demand", "off") != "off") handler.removeCallbacks(this).also { handler.postDelayed(this, 60_000) } } }
    /**
     * Each network event cancels the pending `apply` and reposts it 700 ms later, so a burst of
     * events results in one evaluation.
     */
    private val callback = object : ConnectivityManager.NetworkCallback() { override fun onAvailable(network: Network) = changed(); override fun onLost(network: Network) = changed(); override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) = changed(); private fun changed() { handler.removeCallbacks(apply); handler.postDelayed(apply, 700) } }
    private var lastConnect = 0L
    override fun onCreate() {
        super.onCreate()
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= 26) manager.createNotificationChannel(NotificationChannel("pro1-ondemand", AppText.text(R.string.pro1_text_18b2bab53f), NotificationManager.IMPORTANCE_LOW))
        val open = PendingIntent.getActivity(this, 752, Intent(this, HomeActivity::class.java), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        // This must run during creation, because `sync` starts the service with
        // `startForegroundService`, which requires a foreground notification soon after start.
        startForeground(752, NotificationCompat.Builder(this, "pro1-ondemand").setSmallIcon(R.drawable.ic_stat_name).setContentTitle(AppText.text(R.string.pro1_text_703a3819f4)).setContentText(AppText.text(R.string.pro1_text_0bb0d767c8)).setContentIntent(open).setOngoing(true).build())
        cm = getSystemService(ConnectivityManager::class.java)
        // `NOT_VPN` keeps the app's own tunnel coming up or down from triggering callbacks.
        cm.registerNetworkCallback(NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN).build(), callback)
    }
    /**
     * When the mode is "off", the service stops at once and is not restarted; otherwise it
     * evaluates immediately and asks to be restarted if killed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int { if (ClientPreferences.string("pro1_on_demand", "off") == "off") { stopSelf(); return START_NOT_STICKY }; handler.post(apply); return START_STICKY }
    private fun evaluate() {
        val mode = ClientPreferences.string("pro1_on_demand", "off")
        if (mode == "off") { stopSelf(); return }
        // Only validated, non-VPN internet networks count, so a Wi-Fi network that is connected
        // but not validated is treated as absent.
        val active = cm.allNetworks.mapNotNull(cm::getNetworkCapabilities).filter { it.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) && it.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) && !it.hasTransport(NetworkCapabilities.TRANSPORT_VPN) }
        val allowed = NetworkRule.matches(mode, active.any { it.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) }, active.any { it.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) }, active.isNotEmpty())
        // The branches are checked in order, so a disallowed network stops the core even when the
        // user has paused manually.
        when {
            !allowed -> if (CoreServiceManager.isRunning()) CoreServiceManager.getServiceControl()?.get()?.stopService()
            // Nothing starts while the user has paused, while the core is already running, or
            // while `VpnService.prepare` returns an intent, meaning VPN consent has not been
            // granted.
            ClientPreferences.bool("pro1_manual_pause") || CoreServiceManager.isRunning() || VpnService.prepare(this) != null -> Unit
            MmkvManager.getSelectServer().isNullOrEmpty() -> Unit
            // Start at most once every 10 seconds
            else -> { val now = SystemClock.elapsedRealtime(); if (lastConnect == 0L || now - lastConnect >= 10_000) { lastConnect = now; CoreServiceManager.startVService(this) } }
        }
    }
    override fun onBind(intent: Intent?): IBinder? = null
    /**
     * The `isInitialized` guard and `runCatching` cover a destroy that comes before the callback
     * was registered or after it was removed.
     */
    override fun onDestroy() { handler.removeCallbacksAndMessages(null); if (::cm.isInitialized) runCatching { cm.unregisterNetworkCallback(callback) }; super.onDestroy() }

    companion object {
        fun sync(context: Context) {
            val intent = Intent(context, OnDemandService::class.java)
            if (ClientPreferences.string("pro1_on_demand", "off") == "off") { context.stopService(intent); return }
            ContextCompat.startForegroundService(context, intent)
        }
    }
}
