/*
 * Tracks Wi-Fi networks through a ConnectivityManager callback and publishes a WifiLink snapshot
 * as a StateFlow. start registers the callback once. Each callback event stores the latest
 * network, capabilities, link properties or WifiInfo in volatile fields, then publish rebuilds the
 * snapshot with WifiReaders.read. Losing the tracked network clears every field and sets link to
 * null. stop unregisters the callback, and refresh republishes from the stored data without
 * waiting for a new event.
 */
package ru.zalranex.app.net

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiInfo
import android.os.Build
import android.util.Log
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Держит подписку на Wi-Fi-сеть и свежий снимок связи.
 */
object WifiMonitor {

    private const val TAG = "WifiCheckNet"

    /**
     * Holds null until a snapshot is built, after the tracked network is lost, and whenever
     * WifiReaders.read finds no usable connection.
     */
    private val _link = MutableStateFlow<WifiLink?>(null)
    val link: StateFlow<WifiLink?> = _link.asStateFlow()

    /**
     * Non-null only after a successful registration, so it doubles as the "started" flag checked
     * by start and stop.
     */
    private var callback: ConnectivityManager.NetworkCallback? = null

    @Volatile var network: Network? = null
        private set
    @Volatile private var capabilities: NetworkCapabilities? = null
    @Volatile var linkProperties: LinkProperties? = null
        private set
    /** WifiInfo из TransportInfo, полученный в колбэке. */
    @Volatile private var callbackInfo: WifiInfo? = null

    fun start(context: Context) {
        // Repeated start calls do nothing while registered; after a failed registration callback
        // stays null, so the next start retries.
        if (callback != null) return
        // The callback closures capture this application context, so the registered listener never
        // keeps the caller's own context.
        val app = context.applicationContext
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        val cb = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // On Android 12+ the location flag lets transportInfo carry SSID and BSSID instead of
            // redacted values.
            object : ConnectivityManager.NetworkCallback(ConnectivityManager.NetworkCallback.FLAG_INCLUDE_LOCATION_INFO) {
                override fun onAvailable(net: Network) = onNetwork(app, net)
                override fun onLost(net: Network) = onGone(net)
                override fun onCapabilitiesChanged(net: Network, caps: NetworkCapabilities) =
                    onCaps(app, net, caps)
                override fun onLinkPropertiesChanged(net: Network, lp: LinkProperties) =
                    onLinkProps(app, net, lp)
            }
        } else {
            object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(net: Network) = onNetwork(app, net)
                override fun onLost(net: Network) = onGone(net)
                override fun onCapabilitiesChanged(net: Network, caps: NetworkCapabilities) =
                    onCaps(app, net, caps)
                override fun onLinkPropertiesChanged(net: Network, lp: LinkProperties) =
                    onLinkProps(app, net, lp)
            }
        }

        val request = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .build()
        runCatching { cm.registerNetworkCallback(request, cb) }
            .onSuccess { callback = cb }
            .onFailure { Log.w(TAG, "не удалось подписаться на сеть: $it") }
    }

    fun stop(context: Context) {
        val cb = callback ?: return
        val cm = context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        runCatching { cm.unregisterNetworkCallback(cb) }
        // Cleared even if unregistering throws, so a later start can register again.
        callback = null
    }

    /** Пересобрать снимок по последним полученным данным (без переподписки). */
    fun refresh(context: Context) {
        val app = context.applicationContext
        // Does nothing until some callback has supplied a network.
        if (network == null) return
        publish(app)
    }

    private fun onNetwork(app: Context, net: Network) {
        network = net
        publish(app)
    }

    private fun onGone(net: Network) {
        // Only the tracked network's loss clears state; losing a different Wi-Fi network leaves
        // the snapshot untouched.
        if (network == net) {
            network = null
            capabilities = null
            linkProperties = null
            callbackInfo = null
            _link.value = null
        }
    }

    private fun onCaps(app: Context, net: Network, caps: NetworkCapabilities) {
        network = net
        capabilities = caps
        // WifiInfo с непустым SSID всегда заменяет прежний; без SSID — только если прежнего нет.
        val info = caps.transportInfo as? WifiInfo
        if (info != null && (WifiReaders.cleanSsid(info.ssid) != null || callbackInfo == null)) {
            callbackInfo = info
        }
        publish(app)
    }

    private fun onLinkProps(app: Context, net: Network, lp: LinkProperties) {
        network = net
        linkProperties = lp
        publish(app)
    }

    private fun publish(app: Context) {
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Example: if the device's default network is mobile data while Wi-Fi is tracked, the
        // references differ and isDefault becomes false.
        val isActive = cm.activeNetwork != null && cm.activeNetwork == network
        _link.value = WifiReaders.read(app, capabilities, callbackInfo, isActive)
    }
}
