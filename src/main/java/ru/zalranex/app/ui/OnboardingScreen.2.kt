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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * onAccept is called only from the bottom button; the screen keeps no state of its own.
 */
@Composable
fun OnboardingScreen(onAccept: () -> Unit) {
    // verticalScroll comes before padding, so the 20dp inset scrolls with the content. Without
    // scrolling, the button could end up off screen on small displays or at large font scale.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        ScreenTitle("Проверка Wi-Fi")
        Text(
            "Приложение измеряет связь между телефоном и вашим роутером и отдельно — участок от роутера до интернета. Это позволяет понять, " +
                "где на самом деле теряется скорость: в Wi-Fi или дальше, у провайдера. Проверка занимает около двадцати секунд.",
            style = MaterialTheme.typography.bodyLarge,
        )
        // These texts tell the user how location and network are used. They must be updated
        // whenever that use changes.
        Group("Зачем доступ к местоположению") {
            Item("Geo", "Android требует доступ к местоположению, чтобы читать сведения о текущем Wi-Fi соединении: имя сети, канал, полосу частот.")
            Item("Off", "Само местоположение не отслеживается, координаты не сохраняются и никуда не отправляются. Приложение не пользуется GPS.")
            Item("Net", "Единственные данные, покидающие устройство, - IP-адрес подключения при загрузке теста скорости. IP не привязывается к координатам и истории перемещений.")
        }
        Group("Что уходит из телефона") {
            Item("Net", "Для теории и обновлений приложение обращается в GitHub по HTTPS без авторизации.")
            Item("App", "При загрузке теста скорости Cloudflare видит IP подключения и размер скачанных данных. Передача выполняется только по защищённому соединению HTTPS.")
            Item("Off", "Аналитики, рекламных идентификаторов и сохранения тестов на удалённый сервер в приложении нет.")
            Item("On", "История тестов и результаты теории остаются на устройстве.")
        }
        // heightIn sets only a minimum, so the button is never shorter than MinTouch but can still
        // grow when the label wraps.
        Button(onAccept, Modifier.fillMaxWidth().heightIn(min = MinTouch)) { Text("Понятно, продолжить") }
    }
}
