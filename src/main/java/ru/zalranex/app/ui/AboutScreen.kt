/*
 * Renders a scrollable About screen with the version line, three text groups about what the app
 * measures, what it does with data and what it cannot do, and an update-check button. The screen
 * keeps no state of its own. The caller passes the click handler and the current UpdateStage, and
 * only the CHECKING stage changes the button, which then is disabled and shows a progress label.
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
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.zalranex.app.BuildConfig
import ru.zalranex.app.update.UpdateStage

@Composable
fun AboutScreen(onCheckUpdates: () -> Unit, updateStage: UpdateStage) {
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        ScreenTitle("О приложении")
        // Shows the version name followed by the version code in parentheses; with a name of 1.2
        // and a code of 12 the line ends in "1.2 (12)".
        Text("Проверка Wi-Fi ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})", style = MaterialTheme.typography.bodyLarge)

        Group("Что оно делает") {
            Text(text = "Меряет связь телефона с роутером — уровень сигнала, диапазон, канал, помехи от соседних сетей, задержку — и отдельно участок от роутера до интернета. Вывод отвечает на вопрос, который трудно решить на глаз: проблема в Wi-Fi или дальше, у провайдера.", style = MaterialTheme.typography.bodyMedium)
        }

        Group("Что с данными") {
            Text(text = "Приложение не создаёт учётных записей, не ведёт истории и ничего не отправляет само. Отчёт вы передаёте сами кнопкой «Поделиться» — тому, кому считаете нужным.", style = MaterialTheme.typography.bodyMedium)
            Text(text = "Из соседних сетей берутся имя, канал, уровень и ширина — ровно то, что любой телефон показывает в списке доступных сетей. Адреса устройств не собираются; от адреса вашей точки доступа остаются три байта, по которым определяется производитель.", style = MaterialTheme.typography.bodyMedium)
            Text(text = "В сеть приложение выходит только ради замера скорости: скачивает несколько мегабайт с нашего сервера и пингует его. Ничего о вас при этом не передаётся.", style = MaterialTheme.typography.bodyMedium)
        }

        Group("Чего оно не умеет") {
            Text(text = "Приложение видит сеть глазами телефона. Оно не заходит в роутер, ничего в нём не меняет и не может проверить, что происходит на линии провайдера дальше первого узла.", style = MaterialTheme.typography.bodyMedium)
        }

        // The heightIn minimum keeps the button at least MinTouch tall even when the label is
        // short.
        OutlinedButton(
            onClick = onCheckUpdates,
            Modifier.fillMaxWidth().heightIn(min = MinTouch),
            enabled = updateStage != UpdateStage.CHECKING,
        ) { Text(if (updateStage == UpdateStage.CHECKING) "Проверяю…" else "Проверить обновления") }
    }
}
