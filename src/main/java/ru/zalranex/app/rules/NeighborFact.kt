package ru.zalranex.app.rules

/** Соседняя сеть из скана. */
data class NeighborFact(
    val ssid: String?,
    val frequencyMhz: Int,
    val level: Int,
    val widthMhz: Int,
    val centerFreqMhz: Int,
    val standard: WifiStd,
    /** Занятость канала в %. null — если неизвестна. */
    val utilizationPct: Int?,
    val stationCount: Int?,
    /** Тот же SSID, что и ваш. */
    val sameSsid: Boolean,
    /** Это наш же роутер на другой полосе. */
    val sameRouter: Boolean,
)
