package ru.zalranex.app.rules

/**
 * Необработанные факты одного замера, без системных типов.
 */
data class Measurement(
    // Идентичность текущего Wi-Fi из телефона.
    val ssid: String?,

    // OUI (первые 3 октета MAC BSSID) и вендор точки.
    val bssidOui: String?,
    val vendor: String?,

    // Текущая частота/ширина канала.
    val frequencyMhz: Int?,
    val widthMhz: Int?,
    val centerFreqMhz: Int,

    // Стандарт 802.11 соединения и точки, скорости канала.
    val linkStd: WifiStd,
    val apStd: WifiStd,
    val linkTxMbps: Int,
    val linkRxMbps: Int,
    val maxTxMbps: Int,
    val securityName: String?,

    // Выборки замеров.
    val samples: List<Sample>,

    // Диапазоны, поддерживаемые самим телефоном.
    val phone5GHz: Boolean,
    val phone6GHz: Boolean,

    // Возможности/состояние сети телефона.
    val validated: Boolean,
    val captivePortal: Boolean,
    val wifiIsDefault: Boolean,
    // Лимитная сеть.
    val metered: Boolean,

    // Соседние точки из сканирования.
    // [neighborsKnown]==false означает, что сканирование недоступно.
    val neighborsKnown: Boolean,
    val neighbors: List<NeighborFact>,
    val ownUtilizationPct: Int?,
    val ownStationCount: Int?,
    // Скан «свежий».
    val scanFresh: Boolean,
    // Скан был ограничен тротлингом Android.
    val scanThrottled: Boolean,

    // Сеть.
    val gatewayFound: Boolean,
    val gatewaySource: String,
    val gateway: PingFact?,
    val server: PingFact?,
    val dnsMs: Long?,
    val dnsOk: Boolean?,
    val download: DownloadFact?,

    // Разрешения.
    val locationGranted: Boolean,
    // Служба геолокации включена. Без неё Android возвращает пустые сканы Wi-Fi,
    // даже когда разрешение выдано.
    val locationEnabled: Boolean,

    val durationMs: Long,
)
