package ru.zalranex.app.rules

/** Факт: результат замера связности. */
data class PingFact(
    /** Чем померяли. */
    val method: String,
    val sent: Int,
    val received: Int,
    val minMs: Double,
    val avgMs: Double,
    val maxMs: Double,
    val jitterMs: Double,
    val lossPct: Double,
    /** Все замеры по порядку. */
    val rtts: List<Double>,
) {
    /**
     * True when at least one reply arrived, even with partial loss.
     */
    val answered: Boolean get() = received > 0
}
