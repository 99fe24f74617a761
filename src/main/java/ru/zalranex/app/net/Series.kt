package ru.zalranex.app.net

/** min/avg/max/median/jitter for a set of samples. */
data class Series(
    val min: Double,
    val avg: Double,
    val max: Double,
    val median: Double,
    /** Mean of |difference| between consecutive samples. */
    val jitter: Double,
)
