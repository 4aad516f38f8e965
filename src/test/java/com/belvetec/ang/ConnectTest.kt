package com.belvetec.ang

import android.app.Activity
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Looper
import android.preference.PreferenceManager
import android.view.ViewGroup
import com.belvetec.ang.core.CoreServiceManager
import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.service.OnDemandService
import com.belvetec.ang.service.ProxyVpnService
import com.belvetec.ang.settings.ClientPreferences
import com.belvetec.ang.ui.HomeActivity
import com.belvetec.ang.ui.TvPowerButton
import com.belvetec.ang.util.JsonUtil
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowVpnService
import proxyengine.ProxyEngine

@RunWith(RobolectricTestRunner::class)
class ConnectTest {
    private val app = RuntimeEnvironment.getApplication()
    private val looper = shadowOf(Looper.getMainLooper())

    @Before
    fun selectProfile() {
        MmkvManager.encodeProfileDirect("p", JsonUtil.toJson(ProfileItem("Riga", "s", "h", 1)))
        MmkvManager.encodeServerRaw("p", "ss://k@h:1#Riga")
        MmkvManager.setSelectServer("p")
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pro1_on_demand", "wifi").commit()
        ShadowVpnService.setPrepareResult(null)
    }

    @After
    fun disconnect() = CoreServiceManager.getServiceControl()?.get()?.stopService() ?: Unit

    private fun network(transport: Int) {
        val manager = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        manager.clearAllNetworks()
        val network = ShadowNetwork.newInstance(transport + 10)
        manager.addNetwork(network, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, 0, 0, true, NetworkInfo.State.CONNECTED))
        manager.setNetworkCapabilities(network, ShadowNetworkCapabilities.newInstance().also { caps ->
            shadowOf(caps).addTransportType(transport)
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        })
    }

    /** Starts the service that the app asked Android to start last, as Android would. */
    private fun startRequested(): Any? = shadowOf(app).nextStartedService?.let { intent ->
        when (intent.component!!.className) {
            OnDemandService::class.java.name -> Robolectric.buildService(OnDemandService::class.java, intent)
            else -> Robolectric.buildService(ProxyVpnService::class.java, intent)
        }.create().startCommand(0, 1).get()
    }

    @Test
    fun onDemandFollowsNetworks() {
        network(NetworkCapabilities.TRANSPORT_WIFI)
        OnDemandService.sync(app)
        val service = startRequested() as OnDemandService
        assertNotNull(shadowOf(service).lastForegroundNotification)
        looper.idle()
        assertTrue(startRequested() is ProxyVpnService)
        assertTrue(CoreServiceManager.isRunning())
        assertEquals("ss://k@h:1#Riga", ProxyEngine.config)

        network(NetworkCapabilities.TRANSPORT_CELLULAR)
        looper.idleFor(Duration.ofSeconds(61))
        assertFalse(CoreServiceManager.isRunning())

        ClientPreferences.set("pro1_manual_pause", true)
        network(NetworkCapabilities.TRANSPORT_WIFI)
        looper.idleFor(Duration.ofSeconds(61))
        assertNull(startRequested())

        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pro1_on_demand", "off").commit()
        OnDemandService.sync(app)
        assertEquals(OnDemandService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test
    fun launcherOpensHomeAndButtonToggles() {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activity = Robolectric.buildActivity(Class.forName(launch.component!!.className).asSubclass(Activity::class.java), launch).setup().get()
        assertTrue(activity is HomeActivity)
        val button = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as TvPowerButton
        assertFalse(button.connected || button.pending)

        button.performClick()
        assertTrue(button.pending)
        startRequested()
        looper.idleFor(Duration.ofMillis(300))
        assertTrue(button.connected && !button.pending)
        assertFalse(ClientPreferences.bool("pro1_manual_pause"))

        button.performClick()
        looper.idleFor(Duration.ofMillis(300))
        assertFalse(CoreServiceManager.isRunning() || button.connected || button.pending)
        assertTrue(ClientPreferences.bool("pro1_manual_pause"))
    }
}
