package ru.zalranex.app.report

/** Последний отчёт — только в памяти: историю приложение не ведёт. */
object ResultStore {
    @Volatile
    var last: Report? = null
}
