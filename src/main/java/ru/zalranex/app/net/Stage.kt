package ru.zalranex.app.net

/** Stages of a check session, each with a user-facing title. */
enum class Stage(val title: String) {
    /**
     * Titles are shown to users; reordering these constants changes their ordinals.
     */
    PREPARING("Смотрю, к чему подключён телефон"),
    SCANNING("Ищу соседние сети"),
    PING_GATEWAY("Проверяю связь с роутером"),
    DNS("Проверяю, как ищутся адреса сайтов"),
    PING_SERVER("Проверяю задержку до интернета"),
    DOWNLOAD("Меряю скорость из интернета"),
    EVALUATING("Разбираю, что получилось"),
}
