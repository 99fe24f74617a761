package ru.zalranex.app.net

import android.net.wifi.ScanResult

/**
 * Результат ПОПЫТКИ скана соседей: не голый список, а список вместе с признаками свежести,
 * возраста, тротлинга и доступности скана.
 */
data class ScanOutcome(
    /** Видимые сети. */
    val results: List<ScanResult>,
    /** Свежий ли скан. */
    val fresh: Boolean,
    /** Возраст результатов, мс; null, если неизвестен. */
    val ageMs: Long?,
    /** Скан был ограничен системой (тротлинг). */
    val throttled: Boolean,
    /** Разрешён ли скан. */
    val allowed: Boolean,
)
