package ru.zalranex.app.report

/** Перенос длинных строк отчёта по словам, чтобы текст читался в мессенджере и почте. */
object TextWrap {
    const val WIDTH = 64

    /** Переносит [text] по словам; продолжения строк начинаются с [indent]. */
    fun wrap(text: String, indent: String = ""): String =
        text.lines().joinToString("\n") { wrapLine(it, "", indent) }

    /** Пункт нумерованного списка: «1. текст», продолжения — под текстом. */
    fun listItem(n: Int, text: String): String {
        val head = "$n. "
        return wrapLine(text, head, " ".repeat(head.length))
    }

    /** Пункт маркированного списка. */
    fun bullet(text: String): String = wrapLine(text, "• ", "  ")

    private fun wrapLine(text: String, first: String, rest: String): String {
        val out = StringBuilder(first)
        var lineLength = first.length
        var lineHasWord = false
        for (word in text.split(' ').filter { it.isNotEmpty() }) {
            if (lineHasWord && lineLength + 1 + word.length > WIDTH) {
                out.append('\n').append(rest)
                lineLength = rest.length
                lineHasWord = false
            }
            if (lineHasWord) {
                out.append(' ')
                lineLength++
            }
            out.append(word)
            lineLength += word.length
            lineHasWord = true
        }
        return out.toString()
    }
}
