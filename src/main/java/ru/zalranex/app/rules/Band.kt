package ru.zalranex.app.rules

/** Диапазон частот Wi-Fi. */
enum class Band { B24, B5, B6, UNKNOWN }
