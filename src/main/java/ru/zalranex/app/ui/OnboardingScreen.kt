/*
 * Renders a scrollable introduction that explains the measurement, why location access is
 * requested and what the report contains. Control goes back to the caller through onAccept when
 * the button is tapped. The screen holds no state, and all of its text is fixed in the code.
 * Grouped paragraphs and the button label are top-level composable lambdas that are passed to
 * Group and Button as their content.
 */
package ru.zalranex.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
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

@Composable
fun OnboardingScreen(onAccept: () -> Unit) {
    // verticalScroll comes before padding, so the 20 dp padding sits inside the scrolled content
    // and moves with it. Long texts on small screens stay reachable by scrolling.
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
        Group("Зачем доступ к местоположению", content = locationPermissionTexts)
        Group("Что уходит из телефона", content = privacyTexts)
        // The button only calls onAccept, and the caller decides what follows. Its height is at
        // least MinTouch, so the tap target is never shorter than that value.
        Button(onAccept, Modifier.fillMaxWidth().heightIn(min = MinTouch), content = continueButtonLabel)
    }
}

/**
 * This lambda has a ColumnScope receiver because it is passed as Group's content. Its paragraphs
 * are laid out in the column that Group supplies.
 */
private val locationPermissionTexts: @Composable (ColumnScope.() -> Unit) =
    {
        Text(
            "Android отдаёт список окружающих сетей Wi-Fi и имя текущей сети только тем приложениям, у которых есть доступ к местоположению: по набору сетей вокруг положение можно вычислить и без спутников. Такое правило у системы, а не у нас.",
            style = MaterialTheme.typography.bodyMedium,
        )
        Text(
            "Приложение не включает спутниковую навигацию, не запрашивает координаты и нигде их не хранит. Разрешение нужно ровно для того, чтобы увидеть, сколько соседних сетей мешает вашей. Без него проверка тоже работает, но помехи оценить не сможет.",
            style = MaterialTheme.typography.bodyMedium,
        )
    }

private val privacyTexts: @Composable (ColumnScope.() -> Unit) =
    {
        Text(
            "Само приложение никуда ничего не отправляет и не ведёт истории проверок. Готовый отчёт вы отправляете сами кнопкой «Поделиться» — в мессенджер, почту или куда захотите.",
            style = MaterialTheme.typography.bodyMedium,
        )
        Text(
            "В отчёт попадают уровень сигнала, диапазон и канал, скорость соединения, задержки и список соседних сетей с именами — теми самыми, что телефон и так показывает в списке Wi-Fi. Паролей, адресов устройств и содержимого трафика в отчёте нет.",
            style = MaterialTheme.typography.bodyMedium,
        )
        Text(
            "Для измерения скорости телефон скачивает несколько мегабайт с нашего сервера и пингует его. Никаких сведений о вас при этом не передаётся — только запрос на выдачу данных.",
            style = MaterialTheme.typography.bodyMedium,
        )
    }

/**
 * This lambda has a RowScope receiver because a Material3 Button lays out its content in a row.
 */
private val continueButtonLabel: @Composable (RowScope.() -> Unit) = { Text("Понятно, продолжить") }
