// Stand-in, not app code: the phone's Wi-Fi radio and the router's network. It reads an input file
// (stubs/phone.properties by default) and feeds Robolectric's shadows of WifiManager,
// ConnectivityManager, LocationManager and the package manager with it; the app receives it only
// through the ConnectivityManager callback that WifiMonitor registers and through WifiManager.
package ru.zalranex.stubs

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.IpPrefix
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.RouteInfo
import android.net.wifi.ScanResult
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.SystemClock
import java.io.File
import java.net.InetAddress
import java.util.Properties
import org.robolectric.Shadows.shadowOf

/**
 * Turns the input properties into Robolectric shadow state. apply sets permissions, location, 5
 * GHz support, a share target and scan results, and, when Wi-Fi is connected, connect fills
 * WifiManager and ConnectivityManager and calls each registered callback. disconnect and reconnect
 * replay the loss and return of that same Wi-Fi network.
 */
class Phone(private val input: Properties) {
    private var lost: NetworkInfo? = null

    private fun str(key: String): String? = input.getProperty(key)?.trim()?.takeIf { it.isNotEmpty() }
    private fun int(key: String, default: Int) = str(key)?.toInt() ?: default
    private fun flag(key: String, default: Boolean) = str(key)?.toBoolean() ?: default

    /** Sets the phone up before the app's activity starts. */
    fun apply(app: Application) {
        if (flag("location.granted", true)) {
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.NEARBY_WIFI_DEVICES)
        } else {
            shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.NEARBY_WIFI_DEVICES)
        }
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(lm).setLocationEnabled(flag("location.enabled", true))
        val wm = app.getSystemService(Context.WIFI_SERVICE) as WifiManager
        shadowOf(wm).setIs5GHzBandSupported(flag("phone.5ghz", true))
        if (flag("share.app", true)) {
            val taker = ResolveInfo().apply {
                activityInfo = ActivityInfo().apply { packageName = "org.example.messenger"; name = "ShareActivity" }
            }
            shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_SEND).setType("text/plain"), taker)
        }
        val own = if (flag("wifi.connected", true)) ownScan() else null
        shadowOf(wm).setScanResults(listOfNotNull(own) + neighbours())
        if (own != null) connect(app, wm)
    }

    /** Wi-Fi comes up: the same calls a phone makes to the registered network callbacks. */
    private fun connect(app: Application, wm: WifiManager) {
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = wifiNetwork(cm)
        shadowOf(cm).setActiveNetworkInfo(cm.getNetworkInfo(network))
        val info = wifiInfo()
        shadowOf(wm).setConnectionInfo(info)
        val caps = NetworkCapabilities.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .apply { if (!flag("wifi.metered", false)) addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED) }
            .apply { if (flag("wifi.validated", true)) addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) }
            .apply { if (flag("wifi.captivePortal", false)) addCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL) }
            .setTransportInfo(info)
            .build()
        val lp = LinkProperties().apply {
            str("interface")?.let { setInterfaceName(it) }
            str("dns")?.let { addDnsServer(InetAddress.getByName(it)) }
            str("gateway")?.takeIf { Router.ensure(it) }?.let {
                addRoute(RouteInfo(IpPrefix("0.0.0.0/0"), InetAddress.getByName(it), str("interface")))
            }
        }
        shadowOf(cm).setNetworkCapabilities(network, caps)
        shadowOf(cm).setLinkProperties(network, lp)
        // Each callback gets only onAvailable, onCapabilitiesChanged and onLinkPropertiesChanged.
        // On a new connection, Android also follows these with onBlockedStatusChanged, which this
        // stub never calls.
        for (cb in shadowOf(cm).networkCallbacks) {
            cb.onAvailable(network)
            cb.onCapabilitiesChanged(network, caps)
            cb.onLinkPropertiesChanged(network, lp)
        }
    }

    /** Wi-Fi goes away, as a phone reports it to the callbacks. */
    fun disconnect(app: Application) {
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = wifiNetwork(cm)
        lost = cm.getNetworkInfo(network)
        shadowOf(cm).setActiveNetworkInfo(null)
        // Only the active network info is cleared here. The capabilities and link properties that
        // connect set stay in the shadow, so getNetworkCapabilities on the lost network still
        // returns them, whereas Android returns null for a network that is gone.
        for (cb in shadowOf(cm).networkCallbacks) cb.onLost(network)
    }

    /** Wi-Fi comes back: the network that [disconnect] took away; false where none was taken. */
    fun reconnect(app: Application): Boolean {
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(cm).setActiveNetworkInfo(lost ?: return false)
        lost = null
        connect(app, app.getSystemService(Context.WIFI_SERVICE) as WifiManager)
        return true
    }

    private fun wifiNetwork(cm: ConnectivityManager): Network =
        cm.allNetworks.first { cm.getNetworkInfo(it)?.type == ConnectivityManager.TYPE_WIFI }

    private fun wifiInfo(): WifiInfo = WifiInfo.Builder()
        .setSsid(str("wifi.ssid").orEmpty().toByteArray())
        .setBssid(str("wifi.bssid") ?: "02:00:00:00:00:00")
        .setRssi(int("wifi.rssi", -60))
        .setNetworkId(1)
        .build().apply {
            frequency = int("wifi.frequency", 2437)
            txLinkSpeedMbps = int("wifi.txMbps", -1)
            rxLinkSpeedMbps = int("wifi.rxMbps", -1)
            maxSupportedTxLinkSpeedMbps = int("wifi.maxTxMbps", -1)
            wifiStandard = standard(str("wifi.standard"))
            setCurrentSecurityType(SECURITY[str("wifi.security")] ?: WifiInfo.SECURITY_TYPE_UNKNOWN)
        }

    private fun ownScan(): ScanResult = scanResult(
        str("wifi.ssid"), str("wifi.bssid"), int("wifi.frequency", 2437), int("wifi.rssi", -60),
        int("wifi.width", 20), int("wifi.centerFreq", 0), str("wifi.capabilities") ?: "[ESS]", str("wifi.apStandard"),
    )

    /** neighbour.N=SSID|BSSID|frequency|level|width|centre frequency|capabilities|standard */
    private fun neighbours(): List<ScanResult> = input.stringPropertyNames()
        .filter { it.startsWith("neighbour.") }.sortedBy { it.removePrefix("neighbour.").toIntOrNull() ?: 0 }
        .map { key ->
            val f = input.getProperty(key).split('|').map { it.trim() }
            scanResult(f[0], f[1], f[2].toInt(), f[3].toInt(), f.getOrNull(4)?.toIntOrNull() ?: 20,
                f.getOrNull(5)?.toIntOrNull() ?: 0, f.getOrNull(6) ?: "[ESS]", f.getOrNull(7))
        }

    private fun scanResult(
        ssid: String?, bssid: String?, freq: Int, level: Int, width: Int, center: Int, caps: String, std: String?,
    ) = ScanResult().apply {
        SSID = ssid.orEmpty()
        BSSID = bssid
        frequency = freq
        this.level = level
        channelWidth = WIDTHS[width] ?: ScanResult.CHANNEL_WIDTH_20MHZ
        centerFreq0 = center
        capabilities = caps
        timestamp = SystemClock.elapsedRealtime() * 1000
        setWifiStandard(standard(std))
    }

    companion object {
        val DEFAULT = File("stubs/phone.properties")

        fun from(file: File): Phone = Phone(Properties().apply { file.reader().use { load(it) } })

        private fun standard(s: String?) = when (s) {
            "legacy" -> ScanResult.WIFI_STANDARD_LEGACY
            "11n" -> ScanResult.WIFI_STANDARD_11N
            "11ac" -> ScanResult.WIFI_STANDARD_11AC
            "11ax" -> ScanResult.WIFI_STANDARD_11AX
            "11be" -> ScanResult.WIFI_STANDARD_11BE
            else -> ScanResult.WIFI_STANDARD_UNKNOWN
        }

        private val WIDTHS = mapOf(
            20 to ScanResult.CHANNEL_WIDTH_20MHZ, 40 to ScanResult.CHANNEL_WIDTH_40MHZ,
            80 to ScanResult.CHANNEL_WIDTH_80MHZ, 160 to ScanResult.CHANNEL_WIDTH_160MHZ,
            320 to ScanResult.CHANNEL_WIDTH_320MHZ,
        )

        private val SECURITY = mapOf(
            "open" to WifiInfo.SECURITY_TYPE_OPEN, "wep" to WifiInfo.SECURITY_TYPE_WEP,
            "psk" to WifiInfo.SECURITY_TYPE_PSK, "eap" to WifiInfo.SECURITY_TYPE_EAP,
            "sae" to WifiInfo.SECURITY_TYPE_SAE, "owe" to WifiInfo.SECURITY_TYPE_OWE,
        )
    }
}
