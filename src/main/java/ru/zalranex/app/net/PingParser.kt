package ru.zalranex.app.net

/**
 * Парсер вывода Android/toybox `ping`. Чистая строковая функция.
 *
 * Вывод toybox `ping` (unix): сводка потерь —
 *   `3 packets transmitted, 3 packets received, 0% packet loss`
 * и метрики — `64 bytes from 203.0.113.4: icmp_seq=1 ttl=56 time=12.3 ms` (у потерянных — НЕТ такой строки).
 *
 * Дубли (DUP) — строка ответа с пометкой `(DUP!)`; в RTT их не берём, учитывается только
 * оригинальный ответ. `time<1` (ping<1ms) тоже принимается.
 */
object PingParser {

    /** Результат разбора raw-вывода: сырые RTT и числа пакетов как их выдал сам ping (null если нет). */
    data class Parsed(
        val rtts: List<Double>,
        val transmitted: Int?,
        val received: Int?,
    )

    // `icmp_seq=N ... time=12.3 ms` и `time<1 ms` — два формата времени, запятая/точка десятичная.
    private val PROBE = Regex("""icmp_seq=(\d+).*?time[=<]\s*([0-9]+(?:[.,][0-9]+)?)\s*ms""")

    // 3 packets transmitted, 3 packets received, 0% packet loss
    // (или: "3 packets transmitted, 3 received, ...")
    private val SUMMARY = Regex("""(\d+)\s+packets transmitted,\s*(\d+)\s*(?:packets\s+)?received""")

    /**
     * Empty output gives an empty RTT list and null packet counts.
     */
    fun parse(output: String): Parsed {
        val rtts = mutableListOf<Double>()
        for (line in output.lineSequence()) {
            // Duplicate replies are dropped before matching, so each icmp_seq adds at most one
            // RTT.
            if ("DUP!" in line) continue                  // дубли в RTT не берём
            val m = PROBE.find(line) ?: continue
            // Decimal commas become dots, e.g. "12,3" → 12.3. `time<1` is recorded as 1.0. A value
            // that still fails to parse skips the line.
            rtts += m.groupValues[2].replace(',', '.').toDoubleOrNull() ?: continue
        }
        /**
         * The first summary match anywhere in the output is used. Without one, both counts are
         * null.
         */
        val summary = SUMMARY.find(output)
        return Parsed(
            rtts = rtts,
            transmitted = summary?.groupValues?.get(1)?.toIntOrNull(),
            received = summary?.groupValues?.get(2)?.toIntOrNull(),
        )
    }
}
