/*
 * Renders the full technical report for one Wi-Fi check as a single scrolling column of titled
 * groups. Raw readings come from report.measurement and derived values from
 * report.assessment.facts. Groups appear in a fixed order: connection, signal, router probe,
 * internet segment, per-band airtime charts, neighbour summary, per-band neighbour lists, then how
 * the check ran. Most optional values drop their line when absent rather than printing a
 * placeholder. PingLines formats both the router probe and the server probe, and sharing is left
 * to the caller through onShare.
 */
package ru.zalranex.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import ru.zalranex.app.net.Channels
import ru.zalranex.app.report.Report
import ru.zalranex.app.rules.Band
import ru.zalranex.app.rules.Fmt
import ru.zalranex.app.rules.PingFact
import ru.zalranex.app.rules.RulesEngine
import ru.zalranex.app.rules.WifiStd

/**
 * Все технические детали.
 */
@Composable
fun DetailsScreen(report: Report, onShare: () -> Unit) {
    // Lines mix both sources: band and channel are taken from facts, while width, rates and
    // samples are read straight from m.
    val m = report.measurement
    val facts = report.assessment.facts

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        ScreenTitle("Подробности проверки")

        Text(
            report.device.whenText,
            style = MaterialTheme.typography.bodySmall,
        )

        Group("Соединение") {
            Line("Сеть", m.ssid ?: "имя скрыто системой")
            m.vendor?.let { Line("Производитель точки", it) }
            // The prefix is split into two-character pairs joined by colons, so "aabbcc" is shown
            // as "aa:bb:cc".
            m.bssidOui?.let { Line("MAC начинается на", it.chunked(2).joinToString(":")) }
            m.securityName?.let { Line("Защита", it) }
            RulesEngine.bandName(facts.band)?.let { Line("Диапазон", it) }
            // The DFS marker is appended only when facts.dfs is set, e.g. channel 52 with dfs true
            // reads "52 (DFS)".
            facts.channel?.let { Line("Канал", "$it" + if (facts.dfs) " (DFS)" else "") }
            m.widthMhz?.let { Line("Ширина канала", "$it МГц") }
            if (m.linkStd != WifiStd.UNKNOWN)
                Line("Стандарт соединения", m.linkStd.label)
            if (m.apStd != WifiStd.UNKNOWN)
                Line("Точка доступа умеет", m.apStd.label)
            // A rate of zero or below counts as unknown, so its line is hidden instead of showing
            // "0".
            if (m.linkTxMbps > 0) Line("Скорость к роутеру", "${m.linkTxMbps} Мбит/с")
            if (m.linkRxMbps > 0) Line("Скорость от роутера", "${m.linkRxMbps} Мбит/с")
            if (m.maxTxMbps > 0) Line("Потолок соединения", "${m.maxTxMbps} Мбит/с")
            m.ownUtilizationPct?.let { Line("Занятость канала", "$it %") }
            m.ownStationCount?.let { Line("Устройств на точке", "$it") }
        }

        Group("Сигнал") {
            facts.rssiMedian?.let { Line("Медиана", "$it дБм — ${RulesEngine.signalWord(it)}") }
            facts.rssiMin?.let { Line("Худший замер", "$it дБм") }
            facts.rssiMax?.let { Line("Лучший замер", "$it дБм") }
            // Swing is always shown, even when no samples exist, unlike the median, minimum and
            // maximum above it.
            Line("Размах", "${facts.swingDb} дБ" + if (facts.unstable) " — сигнал скачет" else "")
            Line("Замеров", "${m.samples.size}")
            if (m.samples.isNotEmpty())
                // Every sample's rssi is listed in recorded order, separated by spaces.
                Note("По секундам: " + m.samples.joinToString(" ") { "${it.rssi}" })
        }

        Group("Связь с роутером") {
            // The gatewayFound check comes first, so gatewaySource is ignored whenever no gateway
            // address was found.
            Line("Адрес роутера", when {
                !m.gatewayFound -> "определить не удалось"
                m.gatewaySource == "dhcp" -> "из настроек DHCP"
                else -> "из таблицы маршрутов"
            })
            val g = m.gateway
            // A null gateway means no probe was run; otherwise PingLines adds the probe method,
            // the packet counts and, if answered, the timing lines.
            if (g == null) Line("Проба", "не проводилась")
            else PingLines(g)
        }

        Group("Участок до интернета") {
            // Branch order sets priority: a captive portal wins even when validated is true, and
            // internetProven wins over the system's own validated flag.
            Line("Интернет через этот Wi-Fi", when {
                m.captivePortal -> "нужен вход через браузер"
                facts.internetProven -> "проверен, работает"
                m.validated -> "система считает, что есть"
                else -> "не подтверждён"
            })
            if (!m.wifiIsDefault)
                Note("Телефон вышел в интернет через мобильную сеть, а не через этот Wi-Fi")

            // A null dnsOk is treated the same as false, so a timing value without confirmed
            // success is shown as "did not answer".
            m.dnsMs?.let { Line("Отклик DNS", if (m.dnsOk == true) "$it мс" else "не ответил") }
            m.server?.let { PingLines(it) }

            m.download?.let { d ->
                if (d.ok) {
                    Line("Скорость закачки", "${Fmt.one(d.mbps)} Мбит/с")
                    Line("Получено", "${d.bytesRead / 1024} КБ")
                    Line("Ответ сервера пошёл через", "${d.firstByteMs} мс")
                } else {
                    // The error text is appended after a colon only when it is not null.
                    Line("Закачка", "не удалась" + (d.error?.let { ": $it" } ?: ""))
                }
            }
            // Shown only when facts computed this delta; it is formatted with Fmt.one like the
            // other millisecond values.
            facts.wanDeltaMs?.let {
                Line("Добавляет участок за роутером", "${Fmt.one(it)} мс")
            }
        }

        // Где в эфире свободно — по каждой полосе. Появляется только вместе
        // с самим списком сетей: нечего рисовать, пока соседи не прочитаны.
        if (m.neighborsKnown) {
            // Each band gets a chart group only if chartApsOf returns entries, and the advice for
            // that band comes from channelAdviceOf.
            listOf(Band.B24, Band.B5, Band.B6).forEach { b ->
                val bandAps = chartApsOf(report, b)
                // Нет ни своей, ни чужой сети на этой полосе — рисовать нечего.
                if (bandAps.isEmpty()) return@forEach
                Group("Занятость эфира, ${RulesEngine.bandName(b)}") {
                    ChannelChartCard(
                        band = b,
                        aps = bandAps,
                        recommendation = channelAdviceOf(facts, b),
                    )
                }
            }
        }

        Group("Соседние сети") {
            if (!m.neighborsKnown) {
                // Не «рядом никого нет», а «мы не спрашивали».
                Text("Список недоступен: нет разрешения на местоположение или " +
                    "выключена геолокация.",
                    style = MaterialTheme.typography.bodyMedium)
            } else {
                // The total counts neighbours on every band, while the overlap and co-channel
                // counts are the band-specific values from facts.
                Line("Всего вокруг", "${m.neighbors.size}")
                Line("На вашей полосе", "${facts.overlapping}")
                Line("Из них громких", "${facts.coChannel}")
                facts.strongestNeighborLevel?.let {
                    Line("Сильнейшая на полосе", "$it дБм")
                }
            }
        }

        // Соседние сети по полосам, от самой громкой; показываются первые 20.
        if (m.neighborsKnown) {
            listOf(
                Band.B24,
                Band.B5,
                Band.B6,
            ).forEach { b ->
                val here = m.neighbors
                    .filter { Channels.band(it.frequencyMhz) == b }
                    .sortedByDescending { it.level }
                if (here.isEmpty()) return@forEach
                // The title shows the full count for the band even though the list below is capped
                // at 20.
                Group("Сети на ${RulesEngine.bandName(b)} — ${here.size}") {
                    here.take(20).forEach { n ->
                        val ch = Channels
                            .channel(n.frequencyMhz)
                        // A frequency that Channels.channel cannot map is shown as channel "?". A
                        // network is tagged as yours if it shares either the SSID or the router.
                        NeighbourLine(
                            n.ssid ?: "(сеть без имени)",
                            "канал ${ch ?: "?"} (${n.frequencyMhz} " +
                                "МГц), ${n.level} дБм, ${n.widthMhz} МГц" +
                                if (n.sameSsid || n.sameRouter) " · ваша сеть"
                                else "",
                        )
                    }
                    // The remainder is reported as a count, e.g. 27 networks on a band show 20
                    // lines and "…and 7 more".
                    if (here.size > 20) Note("…и ещё ${here.size - 20}")
                }
            }
        }

        Group("Как проходила проверка") {
            Line("Длительность", "${m.durationMs / 1000} с")
            Line("Скан соседей", if (m.scanFresh) "свежий" else "из кэша системы")
            // The throttling line appears only when the system refused a fresh scan.
            if (m.scanThrottled)
                Line("Ограничение", "система не дала сканировать чаще")
            Line("Доступ к местоположению", if (m.locationGranted) "есть" else "нет")
            Line("Геолокация", if (m.locationEnabled) "включена" else "выключена")
            Line("Телефон", report.device.model)
            Line("Android", "${report.device.androidRelease} (API ${report.device.androidSdk})")
            Line("Версия приложения", report.device.appVersion)
        }

        // MinTouch sets a minimum height so the button keeps a usable touch target.
        Button(onClick = onShare, modifier = Modifier.fillMaxWidth().heightIn(min = MinTouch)) {
            Text(text = "Поделиться отчётом")
        }
    }
}

/**
 * Any method other than "icmp" or "tcp" is shown as no response. Sent and received counts always
 * appear, while loss and timing lines appear only when answered is true. Loss is rounded to a
 * whole percent with roundToInt, so 12.5 becomes 13.
 */
@Composable
private fun PingLines(p: PingFact) {
    Line("Способ", when (p.method) {
        "icmp" -> "пинг (ICMP)"
        "tcp" -> "проба по TCP — пинг не прошёл"
        else -> "ответа нет"
    })
    Line("Отправлено / получено", "${p.sent} / ${p.received}")
    if (p.answered) {
        Line("Потери", "${p.lossPct.roundToInt()} %")
        Line("Задержка", "${Fmt.one(p.avgMs)} мс в среднем")
        Line("Лучшая / худшая", "${Fmt.one(p.minMs)} / ${Fmt.one(p.maxMs)} мс")
        Line("Разброс", "${Fmt.one(p.jitterMs)} мс")
    }
}
