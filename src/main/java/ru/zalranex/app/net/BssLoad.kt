package ru.zalranex.app.net

/** IEEE 802.11 BSS Load — нагрузка точки доступа. */
data class BssLoad(val stationCount: Int, val utilizationPct: Int)
