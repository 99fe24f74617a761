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

import ru.zalranex.app.update.UpdateStage

@Composable
fun AboutScreen(onCheckUpdates: () -> Unit, updateStage: UpdateStage) {
    // verticalScroll comes before padding, so the 20dp padding sits inside the scrolled content
    // and scrolls with it rather than framing the viewport.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        ScreenTitle("О приложении")
        Text("Проверка Wi-Fi 1.0.5 (5)", style = MaterialTheme.typography.bodyLarge)

        Group("Что оно делает") {
            Text(
                "Проверяет собственную Wi-Fi сеть владельца по двум вопросам:\n" +
                "• Отдаёт ли роутер текущее обновление своего ПО?\n" +
                "• Усложняет ли настройка методы подбора пароля через интернет?",
                style = MaterialTheme.typography.bodyLarge,
            )
        }

        Group("Что с данными") {
            Text(
                "Всё происходит на устройстве: MAC роутера, идентификаторы и изображения прошивки " +
                "вычисляются локально и остаются на телефоне. В облако ничего не отправляется, " +
                "кроме версии прошивки роутера, производителя, семейства и тарифа — " +
                "она сверяется с сервисом fwdb, чтобы узнать, на какую версию предложено обновиться. " +
                "MAC, имя сети, пароль и снимок эфира туда не уходят.",
                style = MaterialTheme.typography.bodyLarge,
            )
        }

        Group("Чего оно не умеет") {
            Text(
                "• Подбирать пароли и ломать WPS — только проверять собственную сеть.\n" +
                "• Работать с чужими сетями.\n" +
                "• Менять настройки роутера: сетевые правила телефона ослабляют HTTPS только " +
                "для страницы входа самого роутера.",
                style = MaterialTheme.typography.bodyLarge,
            )
        }

        OutlinedButton(
            onClick = onCheckUpdates,
            Modifier.fillMaxWidth().heightIn(min = MinTouch),
            enabled = updateStage != UpdateStage.CHECKING,
        ) { Text(if (updateStage == UpdateStage.CHECKING) "Проверяю…" else "Проверить обновления") }
    }
}
