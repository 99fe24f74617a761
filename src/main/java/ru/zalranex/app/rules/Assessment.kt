package ru.zalranex.app.rules

/** Вывод по одному замеру: вердикт, пояснение, факты, что измерено и что сделать. */
data class Assessment(
    val verdict: Verdict,
    val subtitle: String,
    val facts: Facts,
    val findings: List<String>,
    val advice: List<Advice>,
)
