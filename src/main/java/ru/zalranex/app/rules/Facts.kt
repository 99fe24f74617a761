/*
 * Carries one snapshot of signal, channel, neighbor, gateway and internet measurements alongside
 * the verdict flags and confidence built from them; every field is fixed at construction and only
 * wifiMarginal is computed.
 */
package ru.zalranex.app.rules

import ru.zalranex.app.net.Channels

// Measured inputs and derived flags, kept together as plain data.
data class Facts(
    val rssiMedian: Int?, val rssiMin: Int?, val rssiMax: Int?,
    val swingDb: Int, val unstable: Boolean,
    val band: Band, val channel: Int?, val dfs: Boolean,
    val overlapping: Int, val coChannel: Int, val strongestNeighborLevel: Int?, val congested: Boolean,
    val best24: Channels.Pick?, val best5: Channels.Pick?,
    val ownApsSameBand: Int, val strongestOwnApLevel: Int?, val ownNetworkOn5GHz: Boolean,
    val gatewayAnswered: Boolean, val gatewayGood: Boolean, val gatewayBad: Boolean,
    val serverAnswered: Boolean, val wanDeltaMs: Double?, val internetProven: Boolean,
    val downloadBlamesWan: Boolean, val downloadFailedBlamesWan: Boolean,
    val wifiClean: Boolean, val wifiBad: Boolean, val wanBad: Boolean, val wanMarginal: Boolean,
    val confidence: Confidence,
) {
    /**
     * Marginal means neither the bad nor the clean Wi-Fi verdict holds, so it is false whenever
     * either flag is set.
     */
    val wifiMarginal: Boolean get() = !wifiBad && !wifiClean
}
