package ru.zalranex.app.ui

/** One access point as drawn on the channel chart. */
data class ChartAp(
    val name: String,
    val frequencyMhz: Int,
    val widthMhz: Int,
    val centerFreqMhz: Int,
    val level: Int,
    val mine: Boolean,
)
