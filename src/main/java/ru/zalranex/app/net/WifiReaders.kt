/*
 * Builds a WifiLink by merging up to three WifiInfo sources in a fixed priority: callback info,
 * the capabilities' transportInfo, then WifiManager.connectionInfo. Signal, speed and frequency
 * come from the first non-null source. SSID and BSSID each come from the first source that still
 * yields a cleaned value, so they may come from different sources. The remaining helpers normalise
 * SSID and BSSID strings, cut vendor and router prefixes from a BSSID, and map standard and
 * security codes to labels.
 */
package ru.zalranex.app.net

import android.content.Context
import android.net.NetworkCapabilities
import android.net.wifi.ScanResult
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Build
import ru.zalranex.app.rules.WifiStd

/**
 * Сборка WifiLink из всех доступных источников.
 *
 * Основной источник — WifiInfo из NetworkCallback и [NetworkCapabilities.getTransportInfo],
 * а WifiManager используем лишь как запасной путь.
 */
object WifiReaders {

    @Suppress("DEPRECATION")
    fun read(
        context: Context,
        caps: NetworkCapabilities?,
        /** WifiInfo, полученный в NetworkCallback.onCapabilitiesChanged. */
        callbackInfo: WifiInfo?,
        isDefault: Boolean,
    ): WifiLink? {
        val capInfo = caps?.transportInfo as? WifiInfo
        val legacy = legacyInfo(context)
        // Returns null only when all three sources are null.
        val wi = callbackInfo ?: capInfo ?: legacy ?: return null

        val bssid = sequenceOf(callbackInfo, capInfo, legacy)
            .mapNotNull { cleanBssid(it?.bssid) }.firstOrNull()

        // Связи нет: ни BSSID, ни частоты не осталось.
        if (bssid == null && wi.frequency <= 0) return null

        val ssid = sequenceOf(callbackInfo, capInfo, legacy)
            .mapNotNull { cleanSsid(it?.ssid) }.firstOrNull()

        // Capability flags are false when caps is null. Example: metered is true only when caps
        // exists and lacks NOT_METERED, because null caps gives null == false, which is false.
        return WifiLink(
            ssid = ssid,
            bssid = bssid,
            rssi = wi.rssi,
            txMbps = wi.txLinkSpeedMbps,
            rxMbps = wi.rxLinkSpeedMbps,
            maxTxMbps = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) wi.maxSupportedTxLinkSpeedMbps else -1,
            frequencyMhz = wi.frequency,
            standard = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) standardOf(wi.wifiStandard)
                       else WifiStd.UNKNOWN,
            securityName = wi.securityLabel(),
            validated = caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true,
            captivePortal = caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL) == true,
            isDefault = isDefault,
            metered = caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED) == false,
        )
    }

    /** WifiManager (legacy): запасной путь. */
    @Suppress("DEPRECATION")
    private fun legacyInfo(context: Context): WifiInfo? {
        val wm = context.applicationContext
            .getSystemService(Context.WIFI_SERVICE) as? WifiManager ?: return null
        // A throwing WifiManager call is treated the same as having no legacy info.
        return runCatching { wm.connectionInfo }.getOrNull()
    }

    /** Чистит SSID: убирает кавычки, отсекает плейсхолдеры Android. Возвращает null, если SSID нет. */
    fun cleanSsid(raw: String?): String? {
        if (raw == null) return null
        if (raw.isBlank()) return null
        // Example: "\"Home\"" becomes Home. The pair "\"\"" strips to an empty string, which the
        // next check turns into null.
        val s = if (raw.length >= 2 && raw.startsWith("\"") && raw.endsWith("\"")) raw.substring(1, raw.length - 1) else raw
        if (s.isBlank() || s == "<unknown ssid>" || s == "0x") return null
        return s
    }

    /** Чистит BSSID. Возвращает null для пустых значений и нулевых плейсхолдеров. */
    fun cleanBssid(raw: String?): String? {
        if (raw.isNullOrBlank() || raw == "02:00:00:00:00:00" || raw == "00:00:00:00:00:00") return null
        // Lowercased so BSSIDs from different sources compare equal.
        return raw.lowercase()
    }

    /** OUI — первые 3 байта MAC (производитель). */
    fun ouiOf(bssid: String?): String? {
        // Example: "aa:bb:cc:dd:ee:ff" becomes AABBCCDDEEFF, giving AABBCC. Inputs shorter than 6
        // hex characters after stripping give null.
        val clean = bssid?.replace(":", "")?.replace("-", "")?.uppercase() ?: return null
        return if (clean.length >= 6) clean.substring(0, 6) else null
    }

    /**
     * Префикс BSSID: первые 5 байт (10 hex-символов) без разделителей, в верхнем регистре.
     */
    fun routerPrefix(bssid: String?): String? {
        // Example: "aa-bb-cc-dd-ee-ff" gives AABBCCDDEE, dropping only the last byte.
        val clean = bssid?.replace(":", "")?.replace("-", "")?.uppercase() ?: return null
        return if (clean.length >= 10) clean.substring(0, 10) else null
    }

    private fun standardOf(raw: Int): WifiStd = when (raw) {
        ScanResult.WIFI_STANDARD_LEGACY -> WifiStd.LEGACY
        ScanResult.WIFI_STANDARD_11N -> WifiStd.N
        ScanResult.WIFI_STANDARD_11AC -> WifiStd.AC
        ScanResult.WIFI_STANDARD_11AX -> WifiStd.AX
        ScanResult.WIFI_STANDARD_11BE -> WifiStd.BE
        else -> WifiStd.UNKNOWN
    }

    /** Тип защиты прямо из WifiInfo (API 31+), на старших версиях — null. */
    private fun WifiInfo.securityLabel(): String? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return null
        // Requires Android 12+, where currentSecurityType exists.
        return when (currentSecurityType) {
            WifiInfo.SECURITY_TYPE_OPEN -> "открытая"
            WifiInfo.SECURITY_TYPE_WEP -> "WEP (устарела и небезопасна)"
            WifiInfo.SECURITY_TYPE_PSK -> "WPA/WPA2"
            WifiInfo.SECURITY_TYPE_EAP -> "корпоративная (EAP)"
            WifiInfo.SECURITY_TYPE_SAE -> "WPA3"
            WifiInfo.SECURITY_TYPE_OWE -> "открытая с шифрованием (OWE)"
            else -> null // прочие типы не распознаются
        }
    }

    /** Распознавание защиты по строке [ScanResult.getCapabilities]. */
    fun securityFromCapabilities(capabilities: String?): String? = when {
        // Order of checks matters because substrings overlap. "[WPA2-PSK]" contains "WPA" too, so
        // checking WPA2 first yields WPA2. Any string containing SAE is reported as WPA3 even if
        // it also lists WPA2. A string matching none of the tokens is labelled open.
        capabilities == null -> null
        "SAE" in capabilities -> "WPA3"
        "WPA2" in capabilities || "RSN" in capabilities -> "WPA2"
        "WPA" in capabilities -> "WPA"
        "WEP" in capabilities -> "WEP (устарела и небезопасна)"
        "OWE" in capabilities -> "открытая с шифрованием (OWE)"
        else -> "открытая"
    }
}
