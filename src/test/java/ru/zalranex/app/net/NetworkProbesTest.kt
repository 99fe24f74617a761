/*
 * Exercises the code that reads the live network, with system state staged through Robolectric
 * shadows of WifiManager, LocationManager and the application before each call. The download and
 * ping tests call AppServer.pointAppAtLocal, which returns the base URL of a local server; its
 * port is the part after the last colon. Refused connections come from a ServerSocket bound to
 * port 0 and closed at once, which leaves a port nothing listens on.
 */
package ru.zalranex.app.net

import android.Manifest
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.net.DhcpInfo
import android.net.IpPrefix
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.net.RouteInfo
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Looper
import java.net.InetAddress
import java.net.ServerSocket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.zalranex.stubs.AppServer

/** Gateway, WifiReaders.read, WifiScanner, Download and Ping on Robolectric and this machine's loopback. */
@RunWith(RobolectricTestRunner::class)
class NetworkProbesTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val wm get() = app.getSystemService(Context.WIFI_SERVICE) as WifiManager

    private fun route(gw: String) = RouteInfo(IpPrefix(if (':' in gw) "::/0" else "0.0.0.0/0"), InetAddress.getByName(gw), null)

    @Test
    fun gatewayFromTheRouteThenDhcpThenNone() {
        val lp = LinkProperties().apply {
            interfaceName = "wlan0"
            addRoute(route("192.168.1.1"))
            addDnsServer(InetAddress.getByName("192.168.1.1"))
        }
        // The IPv4 default route is taken first, so the source is "route". The DNS server equals
        // the gateway address, which sets dnsIsGateway.
        val fromRoute = Gateway.read(app, lp)
        assertEquals("192.168.1.1", fromRoute.ipv4)
        assertEquals("route", fromRoute.source)
        assertTrue(fromRoute.dnsIsGateway)
        assertEquals("wlan0", fromRoute.ifaceName)
        // An IPv6 default route does not count: DHCP's gateway, stored little-endian, is taken.
        shadowOf(wm).setDhcpInfo(DhcpInfo().apply { gateway = 0x0101A8C0 })
        val v6 = LinkProperties().apply { addRoute(route("fe80::1")) }
        assertEquals("192.168.1.1" to "dhcp", Gateway.read(app, v6).let { it.ipv4 to it.source })
        shadowOf(wm).setDhcpInfo(DhcpInfo().apply { gateway = 0x0100007F })
        val none = Gateway.read(app, LinkProperties().apply { addRoute(route("127.0.0.1")) })
        assertEquals("none", none.source)
        assertFalse(none.found)
    }

    @Test
    fun privateRanges() {
        assertTrue(Gateway.isPrivate("10.0.0.1"))
        // Inside the 172 block only 172.16 to 172.31 count, and 172.32 does not. A non-numeric
        // octet or null gives false, not an exception.
        assertTrue(Gateway.isPrivate("172.16.0.1"))
        assertTrue(Gateway.isPrivate("172.31.255.1"))
        assertFalse(Gateway.isPrivate("172.32.0.1"))
        assertTrue(Gateway.isPrivate("192.168.0.1"))
        assertFalse(Gateway.isPrivate("8.8.8.8"))
        assertFalse(Gateway.isPrivate("10.0.x.1"))
        assertFalse(Gateway.isPrivate(null))
    }

    @Test
    fun linkTakesEachFieldFromTheBestSource() {
        // The WifiInfo passed in has the placeholder BSSID but carries the RSSI, the frequency and
        // SAE security. The WifiManager's connection info holds the SSID and the real BSSID. The
        // asserts show each field taken from whichever source has a real value, with the BSSID
        // lowercased and SAE reported as WPA3.
        val redacted = WifiInfo.Builder().setBssid("02:00:00:00:00:00").setRssi(-61).build().apply {
            frequency = 5180
            setCurrentSecurityType(WifiInfo.SECURITY_TYPE_SAE)
        }
        shadowOf(wm).setConnectionInfo(WifiInfo.Builder().setSsid("Home".toByteArray()).setBssid("50:C7:BF:00:00:01").build())
        // Only the Wi-Fi transport is added, with no validated or not-metered capability, so the
        // link reads as unvalidated and metered.
        val caps = NetworkCapabilities.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build()
        val link = WifiReaders.read(app, caps, redacted, isDefault = true)!!
        assertEquals(-61, link.rssi)
        assertEquals("50:c7:bf:00:00:01", link.bssid)
        assertEquals("Home", link.ssid)
        assertEquals("WPA3", link.securityName)
        assertFalse(link.validated)
        assertTrue(link.metered)
        // Neither a BSSID nor a frequency anywhere: no link.
        shadowOf(wm).setConnectionInfo(WifiInfo.Builder().build())
        assertNull(WifiReaders.read(app, null, WifiInfo.Builder().build().apply { frequency = -1 }, isDefault = false))
    }

    @Test
    fun aScanThatFailedGivesNoFreshResults() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).setLocationEnabled(true)
        shadowOf(wm).setScanResults(emptyList())
        // The Unconfined dispatcher runs scan at once until it suspends, so the scan is already
        // waiting when the broadcast is sent. Idling the main looper delivers that broadcast, and
        // getCompleted throws if the scan has not finished.
        val scan = CoroutineScope(Dispatchers.Unconfined).async { WifiScanner.scan(app) }
        app.sendBroadcast(Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION).putExtra(WifiManager.EXTRA_RESULTS_UPDATED, false))
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(scan.getCompleted().fresh)
    }

    @Test
    fun downloadFailurePaths() = runBlocking {
        val base = AppServer.pointAppAtLocal()
        val good = Download.run(null, base, bytes = 512 * 1024)
        assertTrue(good.ok)
        assertEquals(512 * 1024L, good.bytesRead)
        // A 1000-byte body is real but too short to count as a measurement. A body of 0 bytes is
        // no data at all, and the server refuses Int.MAX_VALUE with status 400.
        val small = Download.run(null, base, bytes = 1000)
        assertFalse(small.ok)
        assertEquals("получено слишком мало данных", small.error)
        assertEquals("сервер не прислал данных", Download.run(null, base, bytes = 0).error)
        assertEquals("сервер ответил 400", Download.run(null, base, bytes = Int.MAX_VALUE).error)
        // Binding port 0 picks a free port, and use closes the socket again. The error reported
        // for the refused connection is the exception's simple class name.
        val closed = ServerSocket(0).use { it.localPort }
        assertEquals("ConnectException", Download.run(null, "http://127.0.0.1:$closed").error)
    }

    @Test
    fun pingFallsBackToTcpAndReportsNoAnswer() = runBlocking {
        val icmp = Ping.probe(null, "127.0.0.1", null, 3)
        assertEquals("icmp", icmp.method)
        assertEquals(3, icmp.received)
        val port = AppServer.pointAppAtLocal().substringAfterLast(':').toInt()
        // A ping bound to an interface that does not exist gets no answer.
        val tcp = Ping.probe(null, "127.0.0.1", "wc-none0", 4, ports = listOf(ServerSocket(0).use { it.localPort }, port))
        assertEquals("tcp", tcp.method)
        assertEquals(4, tcp.received)
        assertEquals(0.0, tcp.lossPct, 0.0)
        val none = Ping.probe(null, "127.0.0.1", "wc-none0", 2, ports = listOf(ServerSocket(0).use { it.localPort }))
        assertEquals("none", none.method)
        assertEquals(100.0, none.lossPct, 0.0)
    }
}
