package com.belvetec.ang.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import androidx.core.app.NotificationCompat
import com.belvetec.ang.R
import com.belvetec.ang.core.CoreServiceManager
import com.belvetec.ang.core.ServiceControl
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.i18n.AppText
import com.belvetec.ang.ui.HomeActivity
import java.net.InetAddress
import proxyengine.ProxyEngine

/** The VPN service: the tunnel for the selected profile, carried by the proxy engine. */
class ProxyVpnService : VpnService(), ServiceControl {
    private var tunnel: ParcelFileDescriptor? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= 26) manager.createNotificationChannel(NotificationChannel("pro1-vpn", AppText.text(R.string.pro1_vpn_channel), NotificationManager.IMPORTANCE_LOW))
        val open = PendingIntent.getActivity(this, 753, Intent(this, HomeActivity::class.java), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        startForeground(753, NotificationCompat.Builder(this, "pro1-vpn").setSmallIcon(R.drawable.ic_stat_name).setContentTitle(AppText.text(R.string.pro1_vpn_connected)).setContentIntent(open).setOngoing(true).build())
        val selected = MmkvManager.getSelectServer()
        if (selected.isNullOrEmpty()) {
            stopService()
            return START_NOT_STICKY
        }
        if (CoreServiceManager.isRunning()) return START_STICKY
        CoreServiceManager.register(this)
        // establish() gives null where the host has no tunnel device; the engine takes it as it is.
        tunnel = Builder().setSession(MmkvManager.decodeServerConfig(selected)?.remarks ?: selected)
            .addAddress(InetAddress.getByName("172.19.0.1"), 30)
            .addRoute(InetAddress.getByName("0.0.0.0"), 0)
            .establish()
        ProxyEngine.start(MmkvManager.decodeServerRaw(selected).orEmpty(), tunnel)
        return START_STICKY
    }

    override fun stopService() {
        ProxyEngine.stop()
        tunnel?.close()
        tunnel = null
        CoreServiceManager.register(null)
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    override fun onRevoke() = stopService()
}
