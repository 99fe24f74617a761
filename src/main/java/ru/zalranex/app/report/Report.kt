/*
 * Builds the plain-text Wi-Fi check report from device facts, one measurement and its assessment.
 * toText collects sections as separate blocks in a fixed order and joins them with blank lines,
 * skipping optional sections that are empty or return null. Channel load, neighbour lists,
 * connection details and probes each read the same measurement and assessment.facts, and wrapping
 * goes through TextWrap. The string builders add a newline after every line and then trim the last
 * one with setLength, so no block ends in a newline.
 */
package ru.zalranex.app.report

import ru.zalranex.app.net.Channels
import ru.zalranex.app.rules.Assessment
import ru.zalranex.app.rules.Band
import ru.zalranex.app.rules.Fmt
import ru.zalranex.app.rules.Measurement
import ru.zalranex.app.rules.NeighborFact
import ru.zalranex.app.rules.PingFact
import ru.zalranex.app.rules.RulesEngine
import ru.zalranex.app.rules.WifiStd

/**
 * Итоговый текстовый отчёт о проверке: вывод, советы, измерения,
 * занятость каналов, соседние сети, подключение и пробы.
 * Длинные строки переносятся через [TextWrap].
 */
data class Report(
    val device: DeviceFacts,
    val measurement: Measurement,
    val assessment: Assessment,
) {
    /**
     * One line made of the verdict title and device.whenText, with no wrapping.
     */
    fun subject(): String = "Проверка Wi-Fi: ${assessment.verdict.title} (${device.whenText})"

    fun toText(): String {
        val f = assessment.facts
        val out = mutableListOf<String>()

        out += "ПРОВЕРКА WI-FI — ${device.whenText}"

        // The verdict block is the title line followed by the wrapped subtitle with the confidence
        // label.
        out += buildString {
            append("ВЫВОД: ${assessment.verdict.title}").append('\n')
            append(TextWrap.wrap("${assessment.subtitle}. Полнота проверки: ${f.confidence.label}."))
        }

        if (assessment.advice.isNotEmpty()) {
            out += buildString {
                append("ЧТО СДЕЛАТЬ").append('\n')
                // Items are numbered from 1, and a newline goes only between items, so the block
                // has no trailing newline.
                assessment.advice.forEachIndexed { i, a ->
                    if (i > 0) append('\n')
                    append(TextWrap.listItem(i + 1, a.text))
                }
            }
        }

        if (assessment.findings.isNotEmpty()) {
            out += "ЧТО ИЗМЕРЕНО\n" + assessment.findings.joinToString("\n") {
                TextWrap.bullet(it)
            }
        }

        // The 2.4 GHz section lists every candidate channel, and the 5 GHz section lists only busy
        // channels and the pick. A null result drops the section.
        channelLoad(Band.B24, Channels.CANDIDATES_24, f.best24, showAll = true)?.let { out += it }
        channelLoad(Band.B5, Channels.CANDIDATES_5, f.best5, showAll = false)?.let { out += it }

        // neighbourSections may return zero or several blocks, and each is added as its own
        // section.
        out += neighbourSections()

        out += connection()
        out += probes()

        out += TextWrap.wrap(
            "Отчёт составлен приложением «Проверка Wi-Fi». Оно ничего не отправляет само: " +
                "этот текст ушёл туда, куда его отправил владелец телефона.",
        )

        // Разделы отделяются пустой строкой.
        return out.joinToString("\n\n")
    }

    /**
     * Раскладка чужих сетей по каналам выбранного диапазона.
     * @param showAll нужно ли показывать и пустые каналы. Для 2,4 ГГц
     * показываем все, а для 5 ГГц — только занятые и рекомендуемый.
     */
    private fun channelLoad(
        band: Band,
        candidates: Map<Int, Int>,
        pick: Channels.Pick?,
        showAll: Boolean,
    ): String? {
        // No section when the neighbour list is unavailable or no channel is recommended for this
        // band.
        if (!measurement.neighborsKnown || pick == null) return null
        val f = assessment.facts
        // Access points of the user's own network (same SSID or same router) are excluded, so only
        // foreign networks count as load.
        val neighbours = measurement.neighbors.filter {
            Channels.band(it.frequencyMhz) == band && !it.sameSsid && !it.sameRouter
        }
        val onOurBand = f.band == band
        // Для нашего диапазона график показываем и без соседей, чтобы было
        // видно, что каналы свободны.
        if (neighbours.isEmpty() && !onOurBand) return null

        // Below, first of each entry is shown as a network count and second as the bar length,
        // where 0 means free.
        val loads = Channels.load(
            candidates,
            neighbours.map {
                Channels.occupied(it.frequencyMhz, it.widthMhz, it.centerFreqMhz) to it.level
            },
        )
        // With showAll false, a channel stays only if it has load or is the pick. An empty,
        // unrecommended 5 GHz channel is hidden.
        val lines = loads.entries
            .filter { (ch, l) -> showAll || l.second > 0 || ch == pick.channel }
            .map { (ch, l) ->
                val mhz = candidates[ch]
                // The bar is capped at 12 blocks, so a load of 20 still prints 12.
                val bar = if (l.second == 0) "свободно" else "█".repeat(minOf(l.second, 12))
                val count = if (l.first > 0) " — ${Fmt.networks(l.first)}" else ""
                // The marker appears only when the connection is on this band and on this channel.
                val mine = if (onOurBand && f.channel == ch) "  ← вы здесь" else ""
                "  канал $ch ($mhz МГц): $bar$count$mine"
            }

        return buildString {
            append("ЗАНЯТОСТЬ КАНАЛОВ ${RulesEngine.bandName(band)}").append('\n')
            lines.forEach { append(it).append('\n') }
            // The last line has no newline. It says no change is needed when the current channel
            // already equals the pick, and otherwise recommends pick.label.
            append(
                if (onOurBand && f.channel == pick.channel) {
                    "  Ваш канал ${pick.label} — лучший из возможных, менять не нужно"
                } else {
                    "  Рекомендуем канал ${pick.label}"
                },
            )
        }
    }

    /**
     * Соседние сети списком по диапазонам, самые сильные первыми,
     * не больше десяти в каждом диапазоне.
     *
     * Если список сетей недоступен — пишем об этом отдельной строкой.
     *
     * @return строки отчёта, каждая — отдельный текстовый блок.
     */
    private fun neighbourSections(): List<String> {
        // An unavailable list gives one explanatory block instead of silence.
        if (!measurement.neighborsKnown) {
            return listOf(
                TextWrap.wrap(
                    "СОСЕДНИЕ СЕТИ: не видны — у приложения нет доступа к местоположению " +
                        "или выключена геолокация. Без них не понять, мешают ли соседи.",
                ),
            )
        }
        // A known but empty list produces no sections at all.
        if (measurement.neighbors.isEmpty()) return emptyList()

        val byBand = measurement.neighbors.groupBy { Channels.band(it.frequencyMhz) }
        // Bands are listed in a fixed order, and bands without networks are skipped. Unlike
        // channelLoad, the user's own networks are included here and marked in neighbourLine.
        return listOf(Band.B24, Band.B5, Band.B6, Band.UNKNOWN).mapNotNull {
            val group = byBand[it] ?: return@mapNotNull null
            // Strongest level first, at most ten per band.
            val lines = group.sortedByDescending { net -> net.level }
                .take(10)
                .map { net -> neighbourLine(net) }
            // bandName can return null, which gets a generic label.
            val bandName = RulesEngine.bandName(it) ?: "другой диапазон"

            buildString {
                // The heading count uses the whole group, not just the lines shown.
                append("СОСЕДНИЕ СЕТИ, $bandName — ${Fmt.networks(group.size)}")
                    .append('\n')
                lines.forEach { line ->
                    append(TextWrap.bullet(line)).append('\n')
                }
                // With 14 networks, ten bullets are followed by "…и ещё 4". Otherwise the trailing
                // newline after the last bullet is cut.
                if (group.size > lines.size) append("  …и ещё ${group.size - lines.size}")
                else setLength(length - 1) // убрали лишний перенос строки
            }
        }
    }

    private fun neighbourLine(n: NeighborFact): String {
        // Fallback text is used when the SSID or the channel is unknown.
        val name = n.ssid ?: "(сеть без имени)"
        val channel = Channels.channel(n.frequencyMhz)
            ?.let { "канал $it" } ?: "канал ?"
        // Utilization is appended only when it is known.
        val load = n.utilizationPct?.let { ", занят $it %" }.orEmpty()
        val mine = if (n.sameSsid || n.sameRouter) " ← ваша сеть" else ""
        return "$name — $channel, ${n.level} дБм, ${n.widthMhz} МГц$load$mine"
    }

    private fun connection(): String {
        val f = assessment.facts

        return buildString {
            append("О ПОДКЛЮЧЕНИИ").append('\n')
            // The identity part holds the vendor and the OUI split into pairs, so "AABBCC" becomes
            // "MAC AA:BB:CC:…".
            val id = buildList {
                measurement.vendor?.let { add(it) }
                measurement.bssidOui?.let { add("MAC ${it.chunked(2).joinToString(":")}:…") }
            }
            // Parentheses are added only when at least one identity part exists.
            append(TextWrap.wrap("Сеть: ${measurement.ssid ?: "имя скрыто системой"}" +
                if (id.isEmpty()) "" else " (${id.joinToString(", ")})"))
                .append('\n')

            measurement.securityName?.let {
                append("Защита: $it").append('\n')
            }
            if (measurement.apStd != WifiStd.UNKNOWN) {
                append("Точка доступа умеет: ${measurement.apStd.label}")
                    .append('\n')
            }
            if (measurement.maxTxMbps > 0) {
                append("Потолок скорости связи: ${measurement.maxTxMbps} Мбит/с")
                    .append('\n')
            }
            // Branch order sets priority: a captive portal wins over a proven internet connection,
            // which wins over system validation.
            append(
                "Интернет через этот Wi-Fi: " + when {
                    measurement.captivePortal -> "требуется вход через браузер"
                    f.internetProven -> "проверен, работает"
                    measurement.validated -> "система считает, что есть"
                    else -> "система не подтверждает"
                },
            ).append('\n')

            // This is shown when Wi-Fi is not the phone's default route.
            if (!measurement.wifiIsDefault) {
                append(
                    TextWrap.wrap(
                        "Телефон выходит в интернет не через этот Wi-Fi, а через " +
                            "мобильную сеть",
                    ),
                ).append('\n')
            }

            // 2.4 is always listed, and 5 and 6 are appended according to the phone's
            // capabilities.
            append(
                "Телефон: ${device.model}, Android ${device.androidRelease}, " +
                    "диапазоны 2,4" +
                    (if (measurement.phone5GHz) " и 5" else "") +
                    (if (measurement.phone6GHz) " и 6" else "") + " ГГц",
            ).append('\n')
            // Integer division truncates, so 2999 ms prints as 2 s.
            append("Приложение ${device.appVersion}, проверка заняла ${measurement.durationMs / 1000} с")
        }
    }

    /**
     * The header is always present. With no probes and no samples, only the header remains once
     * the trailing newline is trimmed.
     */
    private fun probes(): String = buildString {
        append("ПРОБЫ").append('\n')
        val gateway = measurement.gateway
        if (gateway != null) {
            append(TextWrap.wrap(probeLine("До роутера", gateway), indent = "  ")).append('\n')
        }
        val server = measurement.server
        if (server != null) {
            append(TextWrap.wrap(probeLine("До интернета", server), indent = "  ")).append('\n')
        }
        // The DNS line appears only when a time exists. dnsOk must be exactly true, so null reads
        // as no answer.
        measurement.dnsMs?.let { ms ->
            val dns = if (measurement.dnsOk == true) "$ms мс" else "не ответил"
            append("DNS: $dns").append('\n')
        }
        // The size is whole kilobytes by integer division.
        measurement.download?.let { d ->
            append(TextWrap.wrap(if (d.ok) {
                "Закачка: ${Fmt.mbps(d.mbps)}, получено ${d.bytesRead / 1024} КБ, " +
                    "первый байт через ${d.firstByteMs} мс"
            } else {
                "Закачка не удалась${d.error?.let { ": $it" }.orEmpty()}"
            }, indent = "  ")).append('\n')
        }
        if (measurement.samples.isNotEmpty()) {
            append(
                TextWrap.wrap(
                    "Сигнал по секундам, дБм: " +
                        measurement.samples.joinToString(" ") { "${it.rssi}" },
                    indent = "  ",
                ),
            )
        } else {
            setLength(length - 1) // убрали лишний перенос строки
        }
    }

    private fun probeLine(title: String, p: PingFact): String {
        // Any method other than icmp or tcp is described as no answer.
        val how = when (p.method) {
            "icmp" -> "пинг"
            "tcp" -> "проба по TCP, пинг не прошёл"
            else -> "ответа нет"
        }
        // An unanswered probe reports only the number sent.
        if (!p.answered) {
            return "$title: не ответил, отправлено ${p.sent} ($how)"
        }
        // The loss suffix is added only when lossPct is above zero.
        return "$title ($how): ${p.received} из ${p.sent}, " +
            "${Fmt.one(p.minMs)} / ${Fmt.one(p.avgMs)} / ${Fmt.one(p.maxMs)} мс " +
            "(мин/сред/макс), разброс ${Fmt.ms(p.jitterMs)}" +
            if (p.lossPct > 0) ", потери ${Fmt.pct(p.lossPct)}" else ""
    }
}
