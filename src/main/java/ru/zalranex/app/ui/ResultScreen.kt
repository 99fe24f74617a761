/*
 * Renders the outcome of a finished check from a Report: a verdict card coloured by verdict,
 * numbered advice, an optional channel chart, the findings and the action buttons. All data is
 * read from report.assessment, either directly or through helpers that take the report or its
 * facts. The screen keeps no state and passes every action to one of the four callbacks. Blocks
 * with nothing to show are skipped, so the column can shrink to just the verdict card and the
 * buttons.
 */
package ru.zalranex.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ru.zalranex.app.report.Report
import ru.zalranex.app.rules.Verdict

/** Результат: вывод, «что сделать дальше», эфир и измеренные факты. */
@Composable
fun ResultScreen(
    report: Report,
    onDetails: () -> Unit,
    onShare: () -> Unit,
    onCopy: () -> Unit,
    onRepeat: () -> Unit,
) {
    val assessment = report.assessment
    // Picks a container colour and a matching content colour from the theme for each verdict; for
    // example, WIFI_PROBLEM gets the error pair and INSUFFICIENT gets the surface-variant pair.
    // The when has no else branch, so it must cover every Verdict value, and a new verdict will
    // not compile until it is given a pair here.
    val (container, contentColor) = when (assessment.verdict) {
        Verdict.OK -> MaterialTheme.colorScheme.tertiaryContainer to MaterialTheme.colorScheme.onTertiaryContainer
        Verdict.WIFI_PROBLEM -> MaterialTheme.colorScheme.errorContainer to MaterialTheme.colorScheme.onErrorContainer
        Verdict.BEYOND_ROUTER -> MaterialTheme.colorScheme.secondaryContainer to MaterialTheme.colorScheme.onSecondaryContainer
        Verdict.INSUFFICIENT -> MaterialTheme.colorScheme.surfaceVariant to MaterialTheme.colorScheme.onSurfaceVariant
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // Only this Group passes explicit colours; the other Groups use the parameter defaults.
        // Its second line shows the confidence label of the facts beneath the verdict subtitle.
        Group(title = assessment.verdict.title, container = container, onContainer = contentColor,
            content = {
                Text(
                    text = assessment.subtitle,
                    style = MaterialTheme.typography.bodyLarge,
                )
                Text(
                    text = "Полнота проверки: ${assessment.facts.confidence.label}",
                    style = MaterialTheme.typography.bodySmall,
                )
            },
        )

        // «Что сделать дальше» — первым блоком, сразу после вывода.
        if (assessment.advice.isNotEmpty()) {
            Group(title = "Что сделать") {
                // Each number is index + 1, so the first advice appears as "1." and the third as
                // "3.". The number is a separate bold Text with 8 dp end padding, and
                // Alignment.Top keeps it level with the first line when the advice text wraps.
                assessment.advice.forEachIndexed { index, advice ->
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                        Text(
                            text = "${index + 1}.",
                            style = MaterialTheme.typography.bodyMedium,
                            fontWeight = FontWeight.Bold,
                            modifier = Modifier.padding(end = 8.dp),
                        )
                        Text(advice.text, style = MaterialTheme.typography.bodyMedium)
                    }
                }
            }
        }

        val band = assessment.facts.band
        // The band from the facts decides which access points chartApsOf returns and which band
        // the chart and the channel advice use. When the list is empty, the whole airtime block is
        // left out.
        val aps = chartApsOf(report, band)
        if (aps.isNotEmpty()) {
            Group(title = "Кто занимает эфир") {
                ChannelChartCard(
                    band = band,
                    aps = aps,
                    recommendation = channelAdviceOf(assessment.facts, band),
                )
            }
        }

        if (assessment.findings.isNotEmpty()) {
            Group(title = "Что измерено") {
                assessment.findings.forEach {
                    // Each finding is interpolated into a string after a middle-dot bullet.
                    Text("· $it", style = MaterialTheme.typography.bodyMedium)
                }
            }
        }

        OutlinedButton(
            onClick = onDetails,
            modifier = Modifier.fillMaxWidth().heightIn(min = MinTouch),
            content = detailsButtonLabel,
        )

        // Share is the only filled Button; the other actions use outlined or text buttons. The
        // note below it is fixed text, and the sharing itself happens in the caller's onShare.
        Button(
            onClick = onShare,
            modifier = Modifier.fillMaxWidth().heightIn(min = MinTouch),
            content = shareButtonLabel,
        )
        Text(
            "Отчёт никуда не отправляется сам. Кнопка открывает список приложений, " +
                "через которые вы можете передать его — например, в поддержку провайдера.",
            style = MaterialTheme.typography.bodySmall,
        )

        OutlinedButton(
            onClick = onCopy,
            modifier = Modifier.fillMaxWidth().heightIn(min = MinTouch),
            content = copyButtonLabel,
        )

        // Unlike the buttons above, this one has no MinTouch minimum height.
        TextButton(onClick = onRepeat, modifier = Modifier.fillMaxWidth()) {
            Text("Повторить проверку")
        }
    }
}

private val detailsButtonLabel: @Composable (RowScope.() -> Unit) = { Text("Все подробности") }

private val shareButtonLabel: @Composable (RowScope.() -> Unit) = { Text("Поделиться отчётом") }

private val copyButtonLabel: @Composable (RowScope.() -> Unit) = { Text("Скопировать текст отчёта") }
