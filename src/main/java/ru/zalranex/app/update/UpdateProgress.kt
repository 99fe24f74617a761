package ru.zalranex.app.update

import ru.zalranex.app.rules.Fmt

enum class UpdateStage { IDLE, CHECKING, DOWNLOADING, READY }

/** Состояние обновления: этап и, при загрузке, сколько скачано. */
data class UpdateProgress(
    val stage: UpdateStage = UpdateStage.IDLE,
    val bytes: Long = 0,
    /** Размер файла; -1, если сервер его не назвал. */
    val total: Long = -1,
    /** Загрузка ждёт связи. */
    val paused: Boolean = false,
) {
    val known: Boolean get() = total > 0
    val percent: Int get() = if (known) (bytes * 100 / total).toInt().coerceIn(0, 100) else 0

    fun megabytes(): String =
        if (known) "${Fmt.one(bytes / MB)} из ${Fmt.one(total / MB)} МБ" else "${Fmt.one(bytes / MB)} МБ"

    private companion object {
        const val MB = 1024.0 * 1024.0
    }
}
