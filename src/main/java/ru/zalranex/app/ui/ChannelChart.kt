/*
 * Draws the Wi-Fi channel occupancy chart for one band on a Compose canvas and wraps it in a card
 * with a caption and channel advice. chartApsOf turns a report into chart entries: neighbours
 * filtered to the band, plus the user's own network at its median signal level. channelAdviceOf
 * turns the facts into the advice text. ChannelChart maps frequency to x through frequencyRange
 * and signal level to y through yOf, then draws grid, ticks, one trapezoid per network and labels.
 * placeLabel shares one list of taken rectangles across all labels, so each label avoids those
 * placed before it.
 */
package ru.zalranex.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.zalranex.app.net.Channels
import ru.zalranex.app.report.Report
import ru.zalranex.app.rules.Band
import ru.zalranex.app.rules.Facts

/**
 * Рисунок занятости каналов: по горизонтали каналы, по вертикали сила
 * сигнала, каждая сеть — трапеция на своих каналах. Свои сети выделены.
 */
@Composable
fun ChannelChart(band: Band, aps: List<ChartAp>, modifier: Modifier = Modifier) {
    // An empty list draws nothing, not even the grid, so the caller's card also stays empty.
    if (aps.isEmpty()) return
    val measurer = rememberTextMeasurer()
    val grid = MaterialTheme.colorScheme.outlineVariant
    val textColor = MaterialTheme.colorScheme.onSurfaceVariant
    val mine = MaterialTheme.colorScheme.primary

    val range = frequencyRange(band, aps)
    // Подписи получают только восемь сетей: свои, потом самые сильные.
    val labelled = aps.sortedWith(compareByDescending<ChartAp> { it.mine }.thenByDescending { it.level }).take(8)

    Canvas(modifier.height(190.dp)) {
        val left = 34.dp.toPx()
        val bottom = size.height - 16.dp.toPx()
        val top = 16.dp.toPx()
        val right = size.width

        // Linear map of MHz to pixels; frequencyRange always returns a span of at least 80 MHz, so
        // the divisor is never zero. Example for 2.4 GHz: freq 2437 in 2400..2495 lands 37/95 ≈
        // 39% of the way from left to right.
        fun xOf(freq: Int): Float =
            left + (right - left) * (freq - range.first) / (range.last - range.first)
        fun yOf(level: Int): Float {
            // Levels outside -95..-30 dBm are pinned to the plot edges; for example, -62 sits
            // 33/65 ≈ 51% of the height above the baseline.
            val clamped = level.coerceIn(LEVEL_BOTTOM, LEVEL_TOP)
            return bottom - (bottom - top) * (clamped - LEVEL_BOTTOM) / (LEVEL_TOP - LEVEL_BOTTOM)
        }

        // Сетка уровня сигнала.
        for (level in listOf(-40, -55, -70, -85)) {
            val y = yOf(level)
            drawLine(grid, Offset(left, y), Offset(right, y), strokeWidth = 1f)
            drawText(
                measurer, level.toString(),
                topLeft = Offset(0f, y - 7.dp.toPx()),
                style = TextStyle(color = textColor, fontSize = 9.sp)
            )
        }
        // The baseline is drawn thicker than the level grid lines.
        drawLine(grid, Offset(left, bottom), Offset(right, bottom), strokeWidth = 2f)

        // Деления по каналам.
        for ((channel, freq) in ticksFor(band, aps)) {
            val x = xOf(freq)
            // Ticks whose frequency falls outside the plotted range are skipped rather than drawn
            // over the level labels or off the canvas.
            if (x < left || x > right) continue
            drawLine(grid, Offset(x, bottom), Offset(x, bottom + 4.dp.toPx()), strokeWidth = 1f)
            drawCentered(measurer, channel.toString(), x, bottom + 4.dp.toPx(), textColor, 9f)
        }

        // Цвет назначается по индексу в порядке отрисовки: слабые сети
        // рисуются первыми, сильные — поверх них.
        val colorOf = HashMap<ChartAp, Color>()
        // Ascending level order makes the index equal to the draw order. Own networks still use up
        // an index, and the palette repeats after eight other networks.
        for ((index, ap) in aps.sortedBy { it.level }.withIndex()) {
            val color = if (ap.mine) mine else PALETTE[index % PALETTE.size]
            // Kept so that each label can reuse its network's stroke colour.
            colorOf[ap] = color
            val occupied = Channels.occupied(ap.frequencyMhz, ap.widthMhz, ap.centerFreqMhz)
            val peakY = yOf(ap.level)
            // The shoulder is a sixth of the occupied span, using integer division: 20 MHz gives 3
            // MHz and 40 MHz gives 6 MHz.
            val shoulder = (occupied.last - occupied.first) / 6
            // Крутые бока, широкое основание, плоская вершина.
            val path = Path().apply {
                moveTo(xOf(occupied.first), bottom)
                lineTo(xOf(occupied.first + shoulder), peakY)
                lineTo(xOf(occupied.last - shoulder), peakY)
                lineTo(xOf(occupied.last), bottom)
            }
            // Translucent fill first, then the outline; own networks get a stronger fill and a
            // thicker stroke.
            drawPath(path, color.copy(alpha = if (ap.mine) 0.30f else 0.14f))
            drawPath(path, color, style = Stroke(width = if (ap.mine) 5f else 2.5f))
        }

        // Подписи: сначала свои сети, потом самые сильные; не поместившиеся
        // не рисуются.
        val placed = mutableListOf<Rect>()
        for (ap in labelled) {
            // A positive center frequency marks a bonded wide channel, and the label is centred on
            // it; otherwise the label sits at the primary frequency.
            val center = if (ap.centerFreqMhz > 0) ap.centerFreqMhz else ap.frequencyMhz
            val label = ap.name.take(18)
            val x = xOf(center)
            val peak = yOf(ap.level)
            // Falls back to the text colour if a labelled network has no entry in the colour map.
            val labelColor = if (ap.mine) mine else (colorOf[ap] ?: textColor)
            placeLabel(measurer, label, x, peak, top, placed, labelColor)
        }
    }
}

/** Блок: рисунок, пояснение к нему и рекомендация по каналу. */
@Composable
fun ChannelChartCard(
    band: Band,
    aps: List<ChartAp>,
    recommendation: String?,
    modifier: Modifier = Modifier
) {
    // With no networks the whole card is omitted, including the caption and the recommendation.
    if (aps.isEmpty()) return
    Column(modifier.fillMaxWidth()) {
        ChannelChart(band, aps, Modifier.fillMaxWidth())
        Text(
            "По горизонтали — каналы, по вертикали — уровень сигнала в дБм. " +
                "Чем шире и выше сеть, тем сильнее она мешает.",
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.padding(top = 4.dp)
        )
        if (recommendation != null) {
            Text(
                recommendation,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.primary,
                modifier = Modifier.padding(top = 6.dp)
            )
        }
    }
}

/** Сбор сетей для рисунка из отчёта. */
fun chartApsOf(report: Report, band: Band): List<ChartAp> {
    val facts = report.assessment.facts
    val measurement = report.measurement
    // A neighbour counts as the user's own when it shares the SSID or the router, so it is
    // highlighted like the connected network.
    val others = measurement.neighbors
        .filter { Channels.band(it.frequencyMhz) == band }
        .map { ChartAp(it.ssid ?: "без имени", it.frequencyMhz, it.widthMhz, it.centerFreqMhz, it.level, it.sameSsid || it.sameRouter) }
    val rssiMedian = facts.rssiMedian
    val frequencyMhz = measurement.frequencyMhz
    // The connected network is added only if it is on this band and both its frequency and median
    // RSSI are known. Width defaults to 20 MHz, and the median RSSI serves as its level.
    val mine = if (facts.band == band && frequencyMhz != null && rssiMedian != null) {
        ChartAp(measurement.ssid ?: "ваша сеть", frequencyMhz, measurement.widthMhz ?: 20, measurement.centerFreqMhz, rssiMedian, true)
    } else null
    return others + listOfNotNull(mine)
}

/** Готовый вывод для блока с рисунком. */
fun channelAdviceOf(facts: Facts, band: Band): String? {
    // Only the 2.4 and 5 GHz bands have a best-channel fact; any other band, or a missing fact,
    // yields no advice.
    val best = when (band) {
        Band.B24 -> facts.best24; Band.B5 -> facts.best5; else -> null
    } ?: return null
    return when {
        // This check comes first, so a user already on the best channel is told to keep it even
        // when that channel is also free.
        facts.band == band && facts.channel == best.channel ->
            "Ваш канал ${best.label} — лучший из возможных, менять не нужно"
        best.free -> "Рекомендуем канал ${best.label}: он свободен"
        else -> "Рекомендуем канал ${best.label} — там свободнее всего"
    }
}

// ---- геометрия ------------------------------------------------------------

private const val LEVEL_BOTTOM = -95
private const val LEVEL_TOP = -30

private fun frequencyRange(band: Band, aps: List<ChartAp>): IntRange {
    // 2.4 GHz always uses a fixed axis, regardless of which networks are present.
    if (band == Band.B24) return 2400..2495
    val all = aps.map { Channels.occupied(it.frequencyMhz, it.widthMhz, it.centerFreqMhz) }
    // The occupied extent is padded by 20 MHz on each side; the fallback bounds apply only when
    // the list is empty.
    val start = (all.minOfOrNull { it.first } ?: 5150) - 20
    val end = (all.maxOfOrNull { it.last } ?: 5850) + 20
    // Example: one 20 MHz network at 5170..5190 gives 5150..5210, a 60 MHz span. That is widened
    // to 5150..5230.
    return start..maxOf(end, start + 80)
}

/**
 * Returns (channel, frequency) pairs. When two networks share a primary channel, the first one's
 * frequency is kept, and the pairs are sorted by channel number.
 */
private fun ticksFor(band: Band, aps: List<ChartAp>): List<Pair<Int, Int>> {
    // Odd channels 1 to 13 at 2407 + 5·n MHz: channel 1 is at 2412 and channel 13 at 2472.
    if (band == Band.B24) return (1..13 step 2).map { it to (2407 + 5 * it) }
    // На 5 ГГц подписываются только каналы, на которых есть сети.
    return aps.mapNotNull { ap ->
        // Nets whose frequency maps to no channel get no tick. The tick stands at the primary
        // channel's own frequency, also for a wide net.
        Channels.channel(ap.frequencyMhz)?.let { it to ap.frequencyMhz }
    }.distinctBy { it.first }.sortedBy { it.first }
}

private fun DrawScope.drawCentered(
    measurer: TextMeasurer, text: String, centerX: Float, topY: Float, color: Color, fontSizeSp: Float
) {
    val style = TextStyle(color = color, fontSize = fontSizeSp.sp)
    val layout = measurer.measure(text, style)
    // The text is kept inside the canvas horizontally. coerceAtLeast(0) keeps the range valid when
    // the text is wider than the canvas.
    val drawX = (centerX - layout.size.width / 2f).coerceIn(0f, (size.width - layout.size.width).coerceAtLeast(0f))
    drawText(measurer, text, topLeft = Offset(drawX, topY), style = style)
}

private fun DrawScope.placeLabel(
    measurer: TextMeasurer,
    text: String,
    peakX: Float,
    peakY: Float,
    top: Float,
    placed: MutableList<Rect>,
    color: Color
) {
    val style = TextStyle(color = color, fontSize = 9.5.sp)
    val layout = measurer.measure(text, style)
    val w = layout.size.width.toFloat()
    val h = layout.size.height.toFloat()
    val pad = 3.dp.toPx()
    // The label is centred over the peak and clamped to the canvas width, the same way as in
    // drawCentered.
    val x = (peakX - w / 2f).coerceIn(0f, (size.width - w).coerceAtLeast(0f))
    // The first try sits just above the peak, with a gap of pad.
    var y = peakY - h - pad
    // Поднимаемся вверх, пока не найдём свободного места; если за шесть
    // шагов места нет, подпись не рисуется.
    var attempts = 0
    // The top - h bound still lets a label poke partly above the plot's top margin.
    while (y >= top - h && attempts < 6) {
        // Only the horizontal sides get padding, so stacked labels may touch vertically but not
        // sideways.
        val box = Rect(x - pad, y, x + w + pad, y + h)
        if (placed.none { it.overlaps(box) }) {
            placed += box
            drawText(measurer, text, topLeft = Offset(x, y), style = style)
            return
        }
        // Each retry moves up by one label height plus the gap.
        y -= h + pad
        attempts++
    }
}

// Цвета чужих сетей.
private val PALETTE = listOf(
    Color(0xFF4C7DBF),
    Color(0xFF3E9B6E),
    Color(0xFFB5793A),
    Color(0xFF9B5DA5),
    Color(0xFFB55B5B),
    Color(0xFF3F8E9B),
    Color(0xFF7A8B3A),
    Color(0xFF8A6BBF)
)
