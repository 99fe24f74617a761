package ru.zalranex.app.net

import android.net.wifi.ScanResult
import android.os.Build
import ru.zalranex.app.rules.NeighborFact
import ru.zalranex.app.rules.WifiStd

/**
 * Сборка фактов о соседских сетях. Чистые функции над списком [ScanResult].
 *
 * ⚠️ Кросс-версионность: wifiStandard/informationElements берём ТОЛЬКО через явный guard
 * `Build.VERSION.SDK_INT` (API 30+).
 */
object Neighbors {

    /** Сам наш AP — по BSSID без учёта регистра. null, если BSSID неизвестен или AP не найден в скане. */
    fun ownAp(results: List<ScanResult>, ownBssid: String?): ScanResult? {
        // With no known BSSID nothing can match, so the lookup is skipped and the result is null.
        if (ownBssid == null) return null
        return results.firstOrNull { it.BSSID?.equals(ownBssid, ignoreCase = true) == true }
    }

    /**
     * Все видимые сети, кроме самого нашего AP, в чистые [NeighborFact]. Пометка своей сети — по
     * SSID, своего роутера — по префиксу BSSID.
     */
    fun toFacts(results: List<ScanResult>, ownBssid: String?, ownSsid: String?): List<NeighborFact> {
        // A null prefix leaves isOurAp false for every network, since the `ownOui != null` check
        // fails first.
        val ownOui = WifiReaders.routerPrefix(ownBssid)
        return results
            .filterNot { it.BSSID?.equals(ownBssid, ignoreCase = true) == true }
            .map { r ->
                val load = bssLoad(r)
                NeighborFact(
                    ssid = r.SSID?.ifBlank { null },
                    frequencyMhz = r.frequency,
                    level = r.level,
                    widthMhz = widthMhz(r),
                    centerFreqMhz = r.centerFreq0,
                    standard = standardOf(r),
                    utilizationPct = load?.utilizationPct,
                    stationCount = load?.stationCount,
                    sameSsid = (ownSsid != null && r.SSID == ownSsid),
                    sameRouter = (ownOui != null && WifiReaders.routerPrefix(r.BSSID) == ownOui)
                )
            }
    }

    // --- Ширина канала в МГц; неизвестное значение считаем 20 МГц ---
    fun widthMhz(r: ScanResult): Int {
        return when (r.channelWidth) {
            ScanResult.CHANNEL_WIDTH_20MHZ -> 20
            ScanResult.CHANNEL_WIDTH_40MHZ -> 40
            ScanResult.CHANNEL_WIDTH_80MHZ -> 80
            // 80+80 MHz is counted as its 160 MHz total width.
            ScanResult.CHANNEL_WIDTH_160MHZ, ScanResult.CHANNEL_WIDTH_80MHZ_PLUS_MHZ -> 160
            ScanResult.CHANNEL_WIDTH_320MHZ -> 320
            else -> 20
        }
    }

    // --- Wi-Fi standard только на API 30+ ---
    fun standardOf(r: ScanResult): WifiStd {
        // `wifiStandard` only exists from API 30, so older devices always get UNKNOWN.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return WifiStd.UNKNOWN
        return when (r.wifiStandard) {
            ScanResult.WIFI_STANDARD_LEGACY -> WifiStd.LEGACY
            ScanResult.WIFI_STANDARD_11N -> WifiStd.N
            ScanResult.WIFI_STANDARD_11AC -> WifiStd.AC
            ScanResult.WIFI_STANDARD_11AX -> WifiStd.AX
            ScanResult.WIFI_STANDARD_11BE -> WifiStd.BE
            else -> WifiStd.UNKNOWN
        }
    }

    // --- BSS Load (часть нагрузки канала) только на API 30+; число станций — из байтов ---
    fun bssLoad(r: ScanResult): BssLoad? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return null
        // Element id 11 is the BSS Load element. If reading the elements throws, the result is
        // null rather than an exception.
        val ie = runCatching { r.informationElements.firstOrNull { it.id == 11 } }.getOrNull() ?: return null
        // ByteBuffer читаем как массив через duplicate, чтобы не сбить позицию оригинала.
        val data = runCatching { ie.getBytes().duplicate() }.getOrNull() ?: return null
        // `return null` here exits bssLoad itself, not just the lambda, so a failed copy yields no
        // load at all.
        val buf = ByteArray(data.remaining()).also { runCatching { data.get(it) }.onFailure { return null } }
        return parseBssLoad(buf)
    }

    /** BSS Load IE (802.11): STA Count u16le, Channel Utilization u8 (0..255) → 0..100%. */
    fun parseBssLoad(bytes: ByteArray): BssLoad? {
        // Five bytes are needed: 2 for station count, 1 for utilization and 2 more that are not
        // read. Shorter bodies give null.
        if (bytes.size < 5) return null
        // Little-endian: bytes 0x05, 0x01 give 5 + 256 = 261 stations.
        val stations = (bytes[0].toInt() and 0xFF) or ((bytes[1].toInt() and 0xFF) shl 8)
        val util255 = bytes[2].toInt() and 0xFF
        // Integer division truncates: 128 → 50%, 254 → 99%, and only 255 reaches 100%.
        val pct = util255 * 100 / 255
        return BssLoad(stationCount = stations, utilizationPct = pct)
    }
}
