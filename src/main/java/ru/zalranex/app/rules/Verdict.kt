package ru.zalranex.app.rules

/** Итоговый вывод — к кому обращаться. */
enum class Verdict(val title: String) {
    /** Виноват Wi-Fi. */
    WIFI_PROBLEM("Проблема в Wi-Fi"),

    /** Wi-Fi измерен чисто — проблема за роутером. */
    BEYOND_ROUTER("Wi-Fi в порядке, проблема дальше"),

    /** Всё в норме. */
    OK("Всё в порядке"),

    /** Данных не хватило. */
    INSUFFICIENT("Недостаточно данных"),
}
