/*
 * Renders a Report from a fixed device, a fixed measurement and RulesEngine's evaluation of it,
 * then checks the text. The checks cover the section order, exact probe lines, line wrapping, and
 * what stands in for sections when data is missing. The fixture is a 2.4 GHz network at -74 dBm
 * with twelve neighbours on 2412 MHz, so both the neighbour section and the channel-load section
 * are filled.
 */
package ru.zalranex.app.report

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.zalranex.app.rules.DownloadFact
import ru.zalranex.app.rules.Measurement
import ru.zalranex.app.rules.NeighborFact
import ru.zalranex.app.rules.PingFact
import ru.zalranex.app.rules.RulesEngine
import ru.zalranex.app.rules.Sample
import ru.zalranex.app.rules.WifiStd

class ReportTest {
    private val device = DeviceFacts("Pixel 8", "15", 35, "1.0.5 (5)", "16.12.2026, 10:00")
    private val m = Measurement(
        ssid = "HomeNet", bssidOui = "50C7BF", vendor = "TP-Link", frequencyMhz = 2437, widthMhz = 20,
        centerFreqMhz = 0, linkStd = WifiStd.N, apStd = WifiStd.N, linkTxMbps = 72, linkRxMbps = 65,
        maxTxMbps = 144, securityName = "WPA2", samples = (0..11).map { Sample(it, -74, 72, 65) },
        phone5GHz = true, phone6GHz = false, validated = true, captivePortal = false, wifiIsDefault = true,
        metered = false, neighborsKnown = true,
        neighbors = (1..12).map { NeighborFact("Сосед $it", 2412, -50 - it, 20, 0, WifiStd.N, null, null, false, false) },
        ownUtilizationPct = null, ownStationCount = null, scanFresh = true, scanThrottled = false,
        gatewayFound = true, gatewaySource = "route",
        gateway = PingFact("icmp", 20, 19, 1.0, 2.5, 4.0, 0.5, 5.0, emptyList()),
        server = PingFact("tcp", 15, 15, 20.0, 22.0, 30.0, 2.0, 0.0, emptyList()),
        dnsMs = 40, dnsOk = true, download = DownloadFact(true, 48.2, 35, 4_194_304, null),
        locationGranted = true, locationEnabled = true, durationMs = 21_500,
    )
    private fun text(m: Measurement) = Report(device, m, RulesEngine.evaluate(m)).toText()

    @Test
    fun sectionsInOrder() {
        val t = text(m)
        val heads = listOf("ПРОВЕРКА WI-FI — 16.12.2026, 10:00", "ВЫВОД: ", "ЧТО СДЕЛАТЬ", "ЧТО ИЗМЕРЕНО",
            "ЗАНЯТОСТЬ КАНАЛОВ 2,4 ГГц", "СОСЕДНИЕ СЕТИ, 2,4 ГГц — 12 сетей", "О ПОДКЛЮЧЕНИИ", "ПРОБЫ")
        // indexOf gives -1 for a missing heading, so the assert needs every heading present and
        // the positions ascending.
        val at = heads.map { t.indexOf(it) }
        assertTrue(at.toString(), at.none { it < 0 } && at == at.sorted())
        // Twelve neighbours appear as ten lines plus this note for the remaining two.
        assertTrue("  …и ещё 2" in t)
        assertTrue("Сеть: HomeNet (TP-Link, MAC 50:C7:BF:…)" in t)
        // Numbers use a decimal comma and drop a zero fraction, so 1.0 shows as 1 and 2.5 as 2,5.
        assertTrue("До роутера (пинг): 19 из 20, 1 / 2,5 / 4 мс (мин/сред/макс),\n  разброс 0,5 мс, потери 5 %" in t)
        assertTrue("До интернета (проба по TCP, пинг не прошёл): 15 из 15" in t)
        // 4 194 304 bytes / 1024 = 4096 KB.
        assertTrue("Закачка: 48,2 Мбит/с, получено 4096 КБ, первый байт через 35 мс" in t)
        // 21 500 ms shows as 21 s, with the fraction dropped.
        assertTrue("Приложение 1.0.5 (5), проверка заняла 21 с" in t)
        assertTrue(t.endsWith("куда его отправил\nвладелец телефона."))
        assertEquals("Проверка Wi-Fi: Проблема в Wi-Fi (16.12.2026, 10:00)", Report(device, m, RulesEngine.evaluate(m)).subject())
    }

    @Test
    fun longLinesAreWrappedUnderTheirItem() {
        val lines = text(m).lines()
        val item = lines.indexOfFirst { it.startsWith("1. ") }
        assertTrue(lines[item].length <= TextWrap.WIDTH)
        assertTrue(lines[item + 1].startsWith("   ") && lines[item + 1][3] != ' ')
        val word = "c".repeat(TextWrap.WIDTH - 4)
        // "• a b " plus the word would be WIDTH + 2 long, so the word moves to a line indented by
        // two, where it takes WIDTH − 2.
        assertEquals("• a b\n  $word", TextWrap.bullet("a b $word"))
        // A word of WIDTH + 1 characters fits no line, so it goes whole onto its own indented line
        // and is never split.
        assertEquals("x\n  ${word}ccccc", TextWrap.wrap("x ${word}ccccc", indent = "  "))
    }

    @Test
    fun withoutNeighboursOrProbesTheReportSaysSo() {
        val t = text(m.copy(neighborsKnown = false, neighbors = emptyList(), gateway = null, server = null, dnsMs = null,
            download = DownloadFact(false, 0.0, 0, 0, "сервер ответил 503"), samples = emptyList()))
        assertTrue("СОСЕДНИЕ СЕТИ: не видны" in t)
        assertTrue("ЗАНЯТОСТЬ КАНАЛОВ" !in t)
        // With no pings and no DNS result, the probe section holds only the download error and
        // ends at a blank line.
        assertTrue("ПРОБЫ\nЗакачка не удалась: сервер ответил 503\n\n" in t)
    }
}
