package ru.zalranex.app.rules

/**
 * Пороговые значения, с которыми сравнивают факты. Вынесены в один объект,
 * чтобы каждое число имело имя и было видно, с чем оно сравнивается.
 */
object Thresholds {
    // RSSI, dBm.
    const val RSSI_EXCELLENT = -55

    /**
     * Levels run from strongest to weakest; keep them in descending order.
     */
    const val RSSI_GOOD = -67

    const val RSSI_CLEAN_FROM = -70

    const val RSSI_MOVE_CLOSER = -72

    const val RSSI_FAIR = -75

    const val RSSI_BAD_BELOW = -76

    const val RSSI_WEAK = -82

    // Соседи и теснота канала.
    /** Порог сильного соседа, dBm. */
    const val NEIGHBOR_STRONG = -75

    /** С этого числа соседей на том же канале — теснота. */
    const val CO_CHANNEL_CROWDED_FROM = 3

    /** С этого числа перекрывающихся соседей — теснота. */
    const val OVERLAP_CROWDED_FROM = 6

    /** С этого числа клиентов на точке — теснота. */
    const val STATIONS_CROWDED_FROM = 20

    // Занятость канала, %.
    const val UTIL_WARN_FROM = 50

    /**
     * Must stay above UTIL_WARN_FROM so a warning band exists between them.
     */
    const val UTIL_BAD_FROM = 70

    // Стабильность сигнала, dB.
    /** Насколько другая точка той же сети должна быть сильнее текущей. */
    const val STICKY_ADVANTAGE_DB = 10

    /** Размах RSSI, с которого сигнал считается нестабильным. */
    const val UNSTABLE_SWING_DB = 20

    // Скорость канала, Mbps.
    const val LINK_CLEAN_FROM = 50

    const val LINK_LOW = 54

    const val LINK_VERY_LOW = 20

    // Задержка до шлюза, ms.
    const val LAN_CLEAN = 10.0

    const val LAN_OK = 30.0

    /**
     * LAN_CLEAN, LAN_OK and this value must keep increasing.
     */
    const val LAN_BAD_ABOVE = 60.0

    // Джиттер до шлюза, ms.
    const val LAN_JITTER_OK = 15.0

    const val LAN_JITTER_BAD_ABOVE = 20.0

    // Потери, %.
    const val LOSS_CLEAN_BELOW = 1.0

    const val LOSS_BAD_FROM = 5.0

    // Прибавка задержки до внешнего сервера относительно шлюза, ms.
    const val WAN_DELTA_WARN = 80.0

    /**
     * Example: gateway 20 ms and server 120 ms give a 100 ms delta, between warn and bad.
     */
    const val WAN_DELTA_BAD = 150.0

    // DNS, ms.
    const val DNS_WARN_ABOVE = 300L

    const val DNS_BAD_ABOVE = 1000L

    // Загрузка, Mbps.
    const val DOWNLOAD_LOW_BELOW = 20.0

    /**
     * Kept below DOWNLOAD_LOW_BELOW so 5 to 20 Mbps forms a separate band.
     */
    const val DOWNLOAD_BAD_BELOW = 5.0

    /** Сколько советов показывать не больше. */
    const val MAX_ADVICE = 8
}
