/*
 * Each test feeds literal strings, numbers or bytes and compares the result, so no Android state
 * is needed or shared.
 */
package ru.zalranex.app.net

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The pure readers the checks rest on: ping output, statistics, BSS Load, MAC and security. */
class ParsingTest {

    @Test
    fun pingParserReadsLinuxAndToyboxOutput() {
        val linux = """
            PING 10.77.0.1 (10.77.0.1) 56(84) bytes of data.
            64 bytes from 10.77.0.1: icmp_seq=1 ttl=64 time=0.045 ms
            64 bytes from 10.77.0.1: icmp_seq=2 ttl=64 time=12.3 ms
            64 bytes from 10.77.0.1: icmp_seq=2 ttl=64 time=15.0 ms (DUP!)

            --- 10.77.0.1 ping statistics ---
            3 packets transmitted, 2 received, +1 duplicates, 33.3333% packet loss, time 402ms
        """.trimIndent()
        // The DUP reply is not taken as a sample, so 2 RTTs remain. The transmitted and received
        // counts come from the summary line.
        val p = PingParser.parse(linux)
        assertEquals(listOf(0.045, 12.3), p.rtts)
        assertEquals(3, p.transmitted)
        assertEquals(2, p.received)
        val toybox = "64 bytes from 192.168.1.1: icmp_seq=1 ttl=64 time<1 ms\n" +
            "64 bytes from 192.168.1.1: icmp_seq=2 ttl=64 time=3,5 ms\n" +
            "2 packets transmitted, 2 packets received, 0% packet loss"
        // Toybox prints time<1 ms, which is read as 1.0, and can use a decimal comma, so 3,5 is
        // read as 3.5. Its summary line says "packets received".
        val t = PingParser.parse(toybox)
        assertEquals(listOf(1.0, 3.5), t.rtts)
        assertEquals(2, t.received)
        // Empty output yields no RTTs and a null transmitted count, not zero.
        val empty = PingParser.parse("")
        assertEquals(emptyList<Double>(), empty.rtts)
        assertNull(empty.transmitted)
    }

    @Test
    fun stats() {
        val s = Stats.series(listOf(10.0, 30.0, 20.0, 40.0))!!
        assertEquals(10.0, s.min, 0.0)
        assertEquals(40.0, s.max, 0.0)
        // The median of an even count is the mean of the middle pair: sorted 10, 20, 30, 40 gives
        // (20 + 30) / 2 = 25.
        assertEquals(25.0, s.avg, 0.0)
        assertEquals(25.0, s.median, 0.0)
        // Jitter follows the order of the samples: |20| + |-10| + |20| over 3.
        assertEquals(50.0 / 3, s.jitter, 1e-9)
        assertEquals(0.0, Stats.series(listOf(7.0))!!.jitter, 0.0)
        assertNull(Stats.series(emptyList()))
        // The middle pair 2 and 5 gives 3.5, which comes back as the Int 3.
        assertEquals(3, Stats.medianInt(listOf(5, 2)))
        assertEquals(-60, Stats.medianInt(listOf(-70, -60, -50)))
        // (20 − 15) / 20 × 100 = 25. With 0 sent the result is 0 rather than a division by zero.
        assertEquals(25.0, Stats.lossPct(20, 15), 0.0)
        assertEquals(0.0, Stats.lossPct(0, 0), 0.0)
    }

    @Test
    fun bssLoad() {
        // In the 802.11 BSS Load element the first two bytes are the station count, little-endian,
        // so 0x0105 = 261. The utilization byte is out of 255, so 128 × 100 / 255 ≈ 50.
        val load = Neighbors.parseBssLoad(byteArrayOf(0x05, 0x01, 128.toByte(), 0, 0))!!
        assertEquals(261, load.stationCount)
        assertEquals(50, load.utilizationPct)
        assertEquals(100, Neighbors.parseBssLoad(byteArrayOf(0, 0, 255.toByte(), 0, 0))!!.utilizationPct)
        // Four bytes are shorter than the five-byte element, so the result is null.
        assertNull(Neighbors.parseBssLoad(byteArrayOf(1, 0, 0, 0)))
    }

    @Test
    fun ssidBssidAndSecurityCleaning() {
        assertEquals("Home", WifiReaders.cleanSsid("\"Home\""))
        assertNull(WifiReaders.cleanSsid("\"\""))
        assertNull(WifiReaders.cleanSsid("<unknown ssid>"))
        assertNull(WifiReaders.cleanSsid("0x"))
        // A lone quote comes back unchanged, while an SSID of just two quotes is empty once they
        // are stripped and gives null.
        assertEquals("\"", WifiReaders.cleanSsid("\""))
        assertNull(WifiReaders.cleanBssid("02:00:00:00:00:00"))
        assertEquals("a4:2b:b0:12:34:56", WifiReaders.cleanBssid("A4:2B:B0:12:34:56"))
        // ouiOf takes the first three octets and routerPrefix the first five, as uppercase hex
        // without separators; '-' is accepted as a separator.
        assertEquals("A42BB0", WifiReaders.ouiOf("a4-2b-b0-12-34-56"))
        assertEquals("A42BB01234", WifiReaders.routerPrefix("a4:2b:b0:12:34:56"))
        assertNull(WifiReaders.ouiOf("a4:2b"))
        assertEquals("WPA3", WifiReaders.securityFromCapabilities("[RSN-SAE-CCMP][ESS]"))
        assertEquals("WPA2", WifiReaders.securityFromCapabilities("[WPA2-PSK-CCMP][ESS]"))
        assertEquals("WPA", WifiReaders.securityFromCapabilities("[WPA-PSK-TKIP]"))
        assertEquals("WEP (устарела и небезопасна)", WifiReaders.securityFromCapabilities("[WEP]"))
        assertEquals("открытая с шифрованием (OWE)", WifiReaders.securityFromCapabilities("[OWE]"))
        assertEquals("открытая", WifiReaders.securityFromCapabilities("[ESS]"))
        assertNull(WifiReaders.securityFromCapabilities(null))
    }
}
