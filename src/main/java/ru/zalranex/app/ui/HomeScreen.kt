/*
 * Renders the home screen of a Wi-Fi check as one scrolling column and chooses which cards appear
 * from the values the caller passes in. The screen keeps no state of its own beyond the scroll
 * position. Every action goes back out through the callbacks, so the caller owns permission
 * requests, starting the check, opening the report and installing updates. HomeScreen picks the
 * blocks to show, LiveCard describes the current connection through Channels and RulesEngine, and
 * UpdateCard follows the download stage held in UpdateProgress.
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
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import ru.zalranex.app.net.Channels
import ru.zalranex.app.net.WifiLink
import ru.zalranex.app.report.Report
import ru.zalranex.app.rules.RulesEngine
import ru.zalranex.app.rules.WifiStd
import ru.zalranex.app.update.UpdateProgress
import ru.zalranex.app.update.UpdateStage
import ru.zalranex.app.update.Updater

/**
 * Blocks appear in a fixed order: the update card when latest is non-null, then either the
 * not-connected warning or the live connection card, then at most one location prompt, the start
 * button with its hint, the optional last-report button and the about link.
 */
@Composable
fun HomeScreen(
    link: WifiLink?,
    locationGranted: Boolean,
    locationEnabled: Boolean,
    onRequestLocation: () -> Unit,
    onOpenLocationSettings: () -> Unit,
    onStart: () -> Unit,
    report: Report?,
    onOpenLast: () -> Unit,
    onOpenAbout: () -> Unit,
    latest: Updater.Latest?,
    updateProgress: UpdateProgress,
    onInstallUpdate: (Updater.Latest) -> Unit,
) {
    // verticalScroll comes before padding, so the 20 dp padding sits inside the scrolling area and
    // scrolls with the content instead of staying fixed at the screen edges.
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        ScreenTitle("Проверка Wi-Fi")

        if (latest != null) {
            UpdateCard(latest, updateProgress, onInstallUpdate)
        }

        if (link == null) {
            Group(
                title = "Телефон не подключён к Wi-Fi",
                container = MaterialTheme.colorScheme.errorContainer,
                onContainer = MaterialTheme.colorScheme.onErrorContainer,
            ) {
                Text(text = "Подключитесь к домашней сети Wi-Fi — проверять связь с роутером можно только через неё. Мобильный интернет для этого не подходит.", style = MaterialTheme.typography.bodyMedium)
            }
        } else {
            LiveCard(link)
        }

        // The two location prompts are exclusive and permission is checked first. With no
        // permission, the settings prompt stays hidden even if location is off. Once permission is
        // granted and location is on, neither prompt shows.
        if (!locationGranted) {
            Group(
                title = "Нужен доступ к местоположению",
                container = MaterialTheme.colorScheme.secondaryContainer,
                onContainer = MaterialTheme.colorScheme.onSecondaryContainer,
            ) {
                Text(
                    "Без него Android не покажет соседние сети, и приложение не сможет оценить помехи. Координаты не запрашиваются и не сохраняются.",
                    style = MaterialTheme.typography.bodyMedium,
                )
                OutlinedButton(
                    onClick = onRequestLocation,
                    modifier = Modifier.fillMaxWidth().heightIn(min = MinTouch),
                ) { Text(text = "Разрешить") }
            }
        } else if (!locationEnabled) {
            Group(
                title = "Включите геолокацию",
                container = MaterialTheme.colorScheme.secondaryContainer,
                onContainer = MaterialTheme.colorScheme.onSecondaryContainer,
            ) {
                Text(
                    "Разрешение выдано, но сама геолокация в телефоне выключена — список соседних сетей система всё равно не отдаст.",
                    style = MaterialTheme.typography.bodyMedium,
                )
                OutlinedButton(
                    onClick = onOpenLocationSettings,
                    modifier = Modifier.fillMaxWidth().heightIn(min = MinTouch),
                ) { Text("Открыть настройки") }
            }
        }

        // Проверку можно начать только при подключённом Wi-Fi.
        Button(
            onClick = onStart,
            modifier = Modifier.fillMaxWidth().heightIn(min = 72.dp),
            enabled = link != null,
        ) {
            Text("Начать проверку", style = MaterialTheme.typography.titleLarge)
        }
        // This hint is shown in every state, including when the start button is disabled.
        Text(
            "Проверка занимает около двадцати секунд. Держите телефон там, где обычно пользуетесь интернетом, — так замер отразит настоящие условия.",
            style = MaterialTheme.typography.bodySmall,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth(),
        )

        // Only the presence of a report matters here; its contents are not read on this screen.
        if (report != null) {
            OutlinedButton(
                onClick = onOpenLast,
                modifier = Modifier.fillMaxWidth().heightIn(min = MinTouch),
            ) { Text("Последний отчёт") }
        }

        TextButton(onClick = onOpenAbout, modifier = Modifier.fillMaxWidth()) {
            Text("О приложении")
        }
    }
}

/**
 * Rows are added only when their data is usable, so the card can shrink to just the network and
 * signal rows.
 */
@Composable
private fun LiveCard(link: WifiLink) {
    val band = Channels.band(link.frequencyMhz)
    val channel = Channels.channel(link.frequencyMhz)
    Group(title = "Сейчас подключено") {
        // A null ssid is shown as a placeholder ("name hidden by the system") rather than an empty
        // value.
        Line("Сеть", link.ssid ?: "имя скрыто системой")
        Line(
            "Сигнал",
            "${link.rssi} дБм — ${RulesEngine.signalWord(link.rssi)}",
        )
        // The band row depends only on bandName being non-null. The channel suffix is added
        // separately, so a known band with a null channel shows just the band name with no
        // trailing comma.
        val bn = RulesEngine.bandName(band)
        if (bn != null) {
            val ch = if (channel != null) ", канал $channel" else ""
            Line("Диапазон", bn + ch)
        }
        // A speed of zero or below is treated as unknown and the row is left out.
        if (link.txMbps > 0) {
            Line("Скорость соединения", "${link.txMbps} Мбит/с")
        }
        if (link.standard != WifiStd.UNKNOWN) {
            Line("Стандарт", link.standard.label)
        }
        // The internet warning needs both flags to be false, so an unvalidated network that is a
        // captive portal shows no warning row.
        if (!link.validated && !link.captivePortal) {
            Line("Интернет", "система не подтверждает")
        }
    }
}

/**
 * Both buttons call onInstall with the same latest, so the caller must decide from the current
 * stage whether to download or install. Any stage other than DOWNLOADING or READY shows the
 * download button.
 */
@Composable
private fun UpdateCard(
    latest: Updater.Latest,
    progress: UpdateProgress,
    onInstall: (Updater.Latest) -> Unit,
) {
    Group(
        title = "Есть новая версия " + latest.versionName,
        container = MaterialTheme.colorScheme.primaryContainer,
        onContainer = MaterialTheme.colorScheme.onPrimaryContainer,
    ) {
        when (progress.stage) {
            UpdateStage.DOWNLOADING -> {
                // paused is checked first, so a stalled download shows the no-connection text even
                // when its size is known. The bar below still follows known, so it stays
                // determinate.
                val status = when {
                    progress.paused ->
                        "Загрузка приостановлена — нет связи"
                    progress.known ->
                        "Загружаю… " + progress.percent + " % (" + progress.megabytes() + ")"
                    else -> "Загружаю…"
                }
                Text(status, style = MaterialTheme.typography.bodyMedium)
                if (progress.known) {
                    LinearProgressIndicator(
                        progress = { progress.percent / 100f },
                        modifier = Modifier.fillMaxWidth(),
                    )
                } else {
                    // When the total size is unknown, an indeterminate bar is shown instead,
                    // because there is no fraction to display.
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                }
            }

            UpdateStage.READY -> {
                Text(
                    "Файл скачан — можно устанавливать",
                    style = MaterialTheme.typography.bodyMedium,
                )
                Button(
                    onClick = { onInstall(latest) },
                    modifier = Modifier.fillMaxWidth().heightIn(min = MinTouch),
                ) { Text("Установить") }
            }

            else -> {
                Button(
                    onClick = { onInstall(latest) },
                    modifier = Modifier.fillMaxWidth().heightIn(min = MinTouch),
                ) { Text("Скачать") }
            }
        }
    }
}
