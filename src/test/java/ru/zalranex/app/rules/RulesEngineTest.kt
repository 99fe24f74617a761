/*
 * Checks RulesEngine.evaluate against a healthy baseline measurement, changing one or two fields
 * at a time with copy. The verdict, the ordered advice ids, derived facts, confidence and the
 * findings texts are each asserted. Thresholds therefore show up as pairs of values just on either
 * side of them.
 */
package ru.zalranex.app.rules

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class RulesEngineTest {

    /**
     * Each ping uses 20 probes. Received is 20 × (100 − loss) / 100, truncated, so loss 5 gives 19
     * and loss 10 gives 18; min sits 1 below the average and max 2 above it.
     */
    private fun ping(avg: Double, loss: Double = 0.0, jitter: Double = 1.0) =
        PingFact("icmp", 20, (20 * (100 - loss) / 100).toInt(), avg - 1, avg, avg + 2, jitter, loss, emptyList())

    /**
     * The baseline is 5 GHz at 80 MHz and -55 dBm, AC on both ends, 3 ms to the router, 20 ms past
     * it and 200 Mbit/s. It evaluates to OK with HIGH confidence, so each copy isolates the fields
     * it changes.
     */
    private val clean = Measurement(
        ssid = "HomeNet", bssidOui = null, vendor = null,
        frequencyMhz = 5180, widthMhz = 80, centerFreqMhz = 5210,
        linkStd = WifiStd.AC, apStd = WifiStd.AC, linkTxMbps = 433, linkRxMbps = 433, maxTxMbps = 866,
        securityName = "WPA2", samples = (0..11).map { Sample(it, -55, 433, 433) },
        phone5GHz = true, phone6GHz = false, validated = true, captivePortal = false, wifiIsDefault = true,
        metered = false, neighborsKnown = true, neighbors = emptyList(), ownUtilizationPct = null,
        ownStationCount = null, scanFresh = true, scanThrottled = false, gatewayFound = true,
        gatewaySource = "route", gateway = ping(3.0), server = ping(20.0), dnsMs = 30, dnsOk = true,
        download = DownloadFact(true, 200.0, 50, 4_194_304, null), locationGranted = true,
        locationEnabled = true, durationMs = 20_000,
    )

    private fun rssi(level: Int) = (0..11).map { Sample(it, level, 433, 433) }
    private fun ids(m: Measurement) = RulesEngine.evaluate(m).advice.map { it.id }
    private fun neighbour(freq: Int, level: Int) =
        NeighborFact("N$freq$level", freq, level, 20, 0, WifiStd.N, null, null, sameSsid = false, sameRouter = false)

    @Test
    fun verdictsFollowTheirPriority() {
        assertEquals(Verdict.OK, RulesEngine.evaluate(clean).verdict)
        // Bad Wi-Fi wins over a bad line past the router.
        val both = RulesEngine.evaluate(clean.copy(samples = rssi(-80), server = ping(200.0)))
        assertEquals(Verdict.WIFI_PROBLEM, both.verdict)
        assertEquals("Связь с роутером плохая; к участку за роутером тоже есть вопросы", both.subtitle)
        assertEquals(Verdict.BEYOND_ROUTER, RulesEngine.evaluate(clean.copy(server = ping(200.0))).verdict)
        // Two marginal sides make a Wi-Fi problem; one alone stays OK.
        assertEquals(Verdict.WIFI_PROBLEM, RulesEngine.evaluate(clean.copy(samples = rssi(-72), dnsMs = 500)).verdict)
        val marginal = RulesEngine.evaluate(clean.copy(samples = rssi(-72)))
        assertEquals(Verdict.OK, marginal.verdict)
        assertEquals("Всё работает, но Wi-Fi можно улучшить", marginal.subtitle)
        assertEquals(Verdict.INSUFFICIENT, RulesEngine.evaluate(clean.copy(samples = emptyList())).verdict)
        assertEquals(Verdict.INSUFFICIENT, RulesEngine.evaluate(clean.copy(gateway = null, server = null, download = null)).verdict)
    }

    @Test
    fun wifiBadTriggers() {
        // Each case alone is enough: 70 ms to the router, a 19 Mbit/s link, 70 % utilization, or a
        // signal swinging between -50 and -72 dBm with 5 % loss to the router.
        for (m in listOf(
            clean.copy(gateway = ping(70.0)),
            clean.copy(linkTxMbps = 19),
            clean.copy(ownUtilizationPct = 70),
            clean.copy(samples = (0..11).map { Sample(it, if (it % 2 == 0) -50 else -72, 433, 433) }, gateway = ping(3.0, loss = 5.0)),
        )) assertEquals(m.toString(), Verdict.WIFI_PROBLEM, RulesEngine.evaluate(m).verdict)
        // A link rate below 1 is not counted as bad.
        assertEquals(Verdict.OK, RulesEngine.evaluate(clean.copy(linkTxMbps = 0, dnsMs = 30)).verdict)
    }

    @Test
    fun wanAdviceGoesFirstWhenTheTroubleIsPastTheRouter() {
        // At -73 dBm WAN_LATENCY leads the advice. At -80 dBm the Wi-Fi side is bad, so
        // MOVE_CLOSER moves ahead of it and these two are the only advice.
        val a = ids(clean.copy(server = ping(200.0), samples = rssi(-73)))
        assertEquals(AdviceId.WAN_LATENCY, a.first())
        assertTrue(AdviceId.MOVE_CLOSER in a)
        assertEquals(listOf(AdviceId.MOVE_CLOSER, AdviceId.WAN_LATENCY), ids(clean.copy(server = ping(120.0), samples = rssi(-80))))
    }

    @Test
    fun internetAdvice() {
        val none = RulesEngine.evaluate(clean.copy(validated = false, server = null, download = null))
        assertEquals(Verdict.BEYOND_ROUTER, none.verdict)
        assertEquals(AdviceId.NO_INTERNET, none.advice.first().id)
        // A captive portal suppresses WIFI_NOT_DEFAULT, which Wi-Fi not being the default raises
        // on its own.
        val portal = ids(clean.copy(captivePortal = true, wifiIsDefault = false))
        assertTrue(AdviceId.CAPTIVE_PORTAL in portal)
        assertFalse(AdviceId.WIFI_NOT_DEFAULT in portal)
        assertTrue(AdviceId.WIFI_NOT_DEFAULT in ids(clean.copy(wifiIsDefault = false)))
        // The DNS threshold is strict: 301 ms triggers the advice and 300 ms does not.
        assertTrue(AdviceId.DNS_SLOW in ids(clean.copy(dnsMs = 301)))
        assertFalse(AdviceId.DNS_SLOW in ids(clean.copy(dnsMs = 300)))
        assertTrue(AdviceId.WAN_SLOW in ids(clean.copy(download = DownloadFact(true, 15.0, 50, 4_194_304, null))))
        assertTrue(AdviceId.WAN_LOSS in ids(clean.copy(server = ping(20.0, loss = 10.0))))
    }

    @Test
    fun signalAndRouterAdvice() {
        // MOVE_CLOSER starts at -72 dBm inclusive, and -71 dBm does not trigger it.
        assertTrue(AdviceId.MOVE_CLOSER in ids(clean.copy(samples = rssi(-72))))
        assertFalse(AdviceId.MOVE_CLOSER in ids(clean.copy(samples = rssi(-71))))
        assertTrue(AdviceId.UNSTABLE_SIGNAL in ids(clean.copy(samples = (0..11).map { Sample(it, -50 - it * 2, 433, 433) })))
        assertTrue(AdviceId.REBOOT_ROUTER in ids(clean.copy(gateway = ping(80.0))))
        // The same SSID is heard at -40 dBm while the phone sits at -60. With STICKY_AP raised,
        // REBOOT_ROUTER is absent even at 80 ms to the router.
        val own = NeighborFact("HomeNet", 5200, -40, 80, 5210, WifiStd.AC, null, null, sameSsid = true, sameRouter = false)
        val sticky = ids(clean.copy(samples = rssi(-60), neighbors = listOf(own), gateway = ping(80.0)))
        assertTrue(AdviceId.STICKY_AP in sticky)
        assertTrue(AdviceId.REPEATER_HINT in sticky)
        assertFalse(AdviceId.REBOOT_ROUTER in sticky)
        assertTrue(AdviceId.ROUTER_BUSY in ids(clean.copy(ownStationCount = 20)))
        assertTrue(AdviceId.LINK_SPEED_LOW in ids(clean.copy(linkTxMbps = 53)))
        assertTrue(AdviceId.PHONE_OLD_STANDARD in ids(clean.copy(linkStd = WifiStd.N)))
        assertTrue(AdviceId.OLD_STANDARD in ids(clean.copy(linkStd = WifiStd.LEGACY)))
    }

    @Test
    fun bandAndChannelAdvice() {
        val on24 = clean.copy(frequencyMhz = 2437, widthMhz = 20, centerFreqMhz = 0)
        val own5 = NeighborFact("HomeNet", 5180, -60, 80, 5210, WifiStd.AC, null, null, sameSsid = true, sameRouter = false)
        assertTrue(AdviceId.SWITCH_TO_5GHZ in ids(on24.copy(neighbors = listOf(own5))))
        assertTrue(AdviceId.PHONE_NO_5GHZ in ids(on24.copy(phone5GHz = false)))
        // Three strong neighbours on channel 6 and a free channel 1: move.
        val crowded = on24.copy(neighbors = listOf(neighbour(2437, -50), neighbour(2437, -55), neighbour(2442, -60)))
        assertTrue(AdviceId.CHANGE_CHANNEL_24 in ids(crowded))
        assertTrue(AdviceId.SET_20MHZ in ids(crowded.copy(widthMhz = 40)))
        // A repeater of the user's own network on the same channel is no foreign neighbour.
        val repeater = own5.copy(frequencyMhz = 2437, widthMhz = 20, centerFreqMhz = 0, level = -45)
        // The same-SSID repeater is left out of the count, so only 2 networks overlap and the
        // channel is not marked congested.
        val withOwn = RulesEngine.evaluate(on24.copy(neighbors = listOf(neighbour(2437, -50), neighbour(2437, -55), repeater)))
        assertEquals(2, withOwn.facts.overlapping)
        assertFalse(withOwn.facts.congested)
        // Congested, but every channel is as busy: no move, a general note instead.
        val everywhere = on24.copy(neighbors = listOf(2412, 2437, 2462).flatMap { f -> List(3) { neighbour(f, -50) } })
        assertFalse(AdviceId.CHANGE_CHANNEL_24 in ids(everywhere))
        assertTrue(AdviceId.MANY_NEIGHBORS in ids(everywhere))
        val dfs = RulesEngine.evaluate(clean.copy(frequencyMhz = 5500, centerFreqMhz = 5530))
        val avoid = dfs.advice.single { it.id == AdviceId.AVOID_DFS }
        assertTrue(avoid.text.endsWith("Поставьте канал 36 (5180 МГц)."))
        assertEquals(AdviceId.NEIGHBORS_UNKNOWN, ids(clean.copy(neighborsKnown = false, samples = rssi(-73))).last())
    }

    @Test
    fun adviceIsCappedAtEightDroppingTheTailFirst() {
        // Many rules fire at once: 40 MHz on 2.4 GHz, a phone without 5 GHz, a falling signal at
        // 30 Mbit/s, LEGACY, 25 stations, Wi-Fi not the default, slow DNS and 200 ms past the
        // router.
        val many = clean.copy(
            frequencyMhz = 2437, widthMhz = 40, centerFreqMhz = 0, phone5GHz = false, neighborsKnown = false,
            samples = (0..11).map { Sample(it, -62 - it * 2, 30, 30) }, linkTxMbps = 30, linkStd = WifiStd.LEGACY,
            ownStationCount = 25, wifiIsDefault = false, dnsMs = 400, gateway = ping(3.0), server = ping(200.0),
        )
        // The list is cut to 8 from its end, so NEIGHBORS_UNKNOWN, which comes last, is the one
        // dropped.
        val a = ids(many)
        assertEquals(8, a.size)
        assertFalse(AdviceId.NEIGHBORS_UNKNOWN in a)
    }

    @Test
    fun confidence() {
        assertEquals(Confidence.HIGH, RulesEngine.evaluate(clean).facts.confidence)
        // Missing neighbour data lowers confidence by one step. Missing both the router ping and
        // the download lowers it to LOW.
        assertEquals(Confidence.MEDIUM, RulesEngine.evaluate(clean.copy(neighborsKnown = false)).facts.confidence)
        assertEquals(Confidence.LOW, RulesEngine.evaluate(clean.copy(gateway = null, download = null)).facts.confidence)
    }

    @Test
    fun findingsDescribeTheProbes() {
        // Loss 10 % gives 18 of 20 received. A tcp method adds the TCP note to the text, and
        // method none reads as no answer.
        val f = RulesEngine.evaluate(clean.copy(gateway = ping(3.0, loss = 10.0).copy(method = "tcp"),
            server = PingFact("none", 15, 0, 0.0, 0.0, 0.0, 0.0, 100.0, emptyList()), dnsOk = false)).findings
        assertTrue("До роутера: 3 мс, разброс 1 мс, потери 10 % (20 проб), по TCP" in f)
        assertTrue("До интернета: не ответил (15 проб)" in f)
        assertTrue("DNS не ответил" in f)
        assertEquals("средний", RulesEngine.signalWord(-70))
    }
}
