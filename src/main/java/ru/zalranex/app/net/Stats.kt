/*
 * Summarizes sample lists: series sorts a copy for min, max and median, while mean and jitter use
 * the original order; medianInt does the same for integers, and lossPct turns sent and received
 * counts into a percentage.
 */
package ru.zalranex.app.net

import kotlin.math.abs

object Stats {
    fun series(values: List<Double>): Series? {
        if (values.isEmpty()) return null
        val sorted = values.sorted()
        val jitter = if (values.size < 2) {
            0.0
        } else {
            var sum = 0.0
            // Jitter follows arrival order, so [10, 30, 20] gives (20 + 10) / 2 = 15.
            for (i in 1 until values.size) sum += abs(values[i] - values[i - 1])
            sum / (values.size - 1)
        }
        return Series(
            min = sorted.first(),
            avg = values.average(),
            max = sorted.last(),
            median = median(sorted),
            jitter = jitter,
        )
    }

    fun medianInt(values: List<Int>): Int? {
        if (values.isEmpty()) return null
        val l = values.sorted()
        val m = l.size / 2
        // Even sizes use integer division, so [1, 2] gives 1, not 1.5.
        return if (l.size % 2 == 1) l[m] else (l[m - 1] + l[m]) / 2
    }

    private fun median(sorted: List<Double>): Double {
        val m = sorted.size / 2
        return if (sorted.size % 2 == 1) sorted[m] else (sorted[m - 1] + sorted[m]) / 2
    }

    /** Loss percentage from counts of sent vs received. */
    fun lossPct(sent: Int, received: Int): Double =
        if (sent <= 0) 0.0 else ((sent - received).toDouble() * 100.0) / sent
}
