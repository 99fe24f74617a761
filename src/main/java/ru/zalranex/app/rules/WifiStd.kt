package ru.zalranex.app.rules

/** Поколение стандарта Wi-Fi; rank растёт от старого к новому. */
enum class WifiStd(val rank: Int, val label: String) {
    /**
     * UNKNOWN has rank 0, so it compares below every known generation.
     */
    UNKNOWN(0, "неизвестен"),
    LEGACY(1, "802.11a/b/g"),
    N(2, "802.11n (Wi-Fi 4)"),
    AC(3, "802.11ac (Wi-Fi 5)"),
    AX(4, "802.11ax (Wi-Fi 6)"),
    BE(5, "802.11be (Wi-Fi 7)"),
}
