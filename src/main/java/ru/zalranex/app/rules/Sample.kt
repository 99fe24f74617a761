package ru.zalranex.app.rules

/** Один отсчёт замера: время, RSSI и скорости канала. */
data class Sample(
    val tSec: Int,
    val rssi: Int,
    val txMbps: Int,
    val rxMbps: Int,
)
