package ru.zalranex.app.net

import ru.zalranex.app.rules.WifiStd

/** Snapshot of the Wi-Fi link. */
data class WifiLink(
    val ssid: String?,
    val bssid: String?,
    val rssi: Int,
    val txMbps: Int,
    val rxMbps: Int,
    val maxTxMbps: Int,
    val frequencyMhz: Int,
    val standard: WifiStd,
    val securityName: String?,
    val validated: Boolean,
    val captivePortal: Boolean,
    val isDefault: Boolean,
    val metered: Boolean,
)
