package ru.zalranex.app.rules

/** Факт: закачка с сервера. Время до первого байта и объём — как их намерил [ru.zalranex.app.net.Download]. */
data class DownloadFact(
    val ok: Boolean,
    val mbps: Double,
    val firstByteMs: Long,
    val bytesRead: Long,
    val error: String?,
)
