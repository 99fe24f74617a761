package ru.zalranex.app.rules

/** Насколько полно прошла проверка; [label] показывается как «Полнота проверки: …». */
enum class Confidence(val label: String) {
    HIGH("высокая"),
    MEDIUM("средняя"),
    LOW("низкая"),
}
