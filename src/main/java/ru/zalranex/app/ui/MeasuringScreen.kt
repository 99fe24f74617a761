/*
 * Shows a running check from an optional progress event: the stage title, a percent bar, a signal
 * block, advice and a cancel button. The signal block appears only once samples exist. It then
 * passes them to a private canvas sparkline, which plots RSSI over time against two fixed guide
 * lines.
 */
package ru.zalranex.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import ru.zalranex.app.net.SessionEvent
import ru.zalranex.app.rules.RulesEngine
import ru.zalranex.app.rules.Sample

@Composable
fun MeasuringScreen(progress: SessionEvent.Progress?, onCancel: () -> Unit) {
    Column(
        Modifier.fillMaxSize().padding(20.dp),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        ScreenTitle("Идёт проверка")
        Text(progress?.stage?.title ?: "Готовлюсь", style = MaterialTheme.typography.bodyLarge)
        // Percent 0–100 becomes a fraction, so 45 gives 0.45; a null event leaves the bar empty.
        LinearProgressIndicator(progress = { (progress?.percent ?: 0) / 100f }, modifier = Modifier.fillMaxWidth().height(8.dp))

        val samples = progress?.samples ?: emptyList()
        // Hides the signal block until at least one sample exists, which keeps last() on the next
        // lines from throwing on an empty list.
        if (samples.isNotEmpty()) {
            Group("Сигнал за время проверки") {
                val last = samples.last().rssi
                Line("Сейчас", "$last дБм — ${RulesEngine.signalWord(last)}")
                Sparkline(samples, Modifier.fillMaxWidth().height(90.dp).padding(top = 8.dp))
                Line("Замеров", samples.size.toString())
            }
        }
        Text(
            "Не выключайте экран и оставайтесь на месте: если ходить по квартире, " +
                "замер покажет не то место, где вы пользуетесь интернетом.",
            style = MaterialTheme.typography.bodySmall,
        )
        OutlinedButton(onClick = onCancel, modifier = Modifier.fillMaxWidth().heightIn(min = MinTouch)) { Text("Отменить") }
    }
}

@Composable
private fun Sparkline(samples: List<Sample>, modifier: Modifier = Modifier) {
    val line: Color = MaterialTheme.colorScheme.primary
    val grid: Color = MaterialTheme.colorScheme.outlineVariant
    Canvas(modifier) {
        // Plot range in dBm: with height 90, −60 maps to y 45 and anything below −90 clamps to the
        // bottom edge.
        val min = -90f
        val max = -30f
        // Maps RSSI (clamped to [min, max]) to a y coordinate: stronger signal is higher.
        fun y(v: Int): Float = size.height * (max - v.toFloat().coerceIn(min, max)) / (max - min)
        // Guide lines are drawn before the path so the signal line paints over them.
        drawLine(grid, Offset(0f, y(-67)), Offset(size.width, y(-67)), strokeWidth = 1f)
        drawLine(grid, Offset(0f, y(-80)), Offset(size.width, y(-80)), strokeWidth = 1f)
        // Needs two points; a single sample would divide by zero when computing dx.
        if (samples.size >= 2) {
            // Spreads points edge to edge: width 300 with 4 samples gives dx 100 and x at 0, 100,
            // 200, 300.
            val dx = size.width / (samples.size - 1)
            val path = Path()
            samples.forEachIndexed { i, s ->
                val x = i * dx
                val py = y(s.rssi)
                // The first sample starts the path; later samples extend it.
                if (i == 0) path.moveTo(x, py) else path.lineTo(x, py)
            }
            drawPath(path, color = line, style = Stroke(width = 4f))
        }
    }
}
