package ru.zalranex.app.report

/** Сведения о телефоне и времени проверки для отчёта. */
data class DeviceFacts(
    val model: String,
    val androidRelease: String,
    val androidSdk: Int,
    val appVersion: String,
    val whenText: String,
)
