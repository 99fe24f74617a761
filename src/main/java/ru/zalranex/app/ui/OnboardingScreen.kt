package ru.zalranex.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Receiver is ColumnScope so the lambda drops straight into a Column content slot. The copy states
 * that the check still runs without location access, so keep that true if permission handling
 * changes.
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

/**
 * These paragraphs promise what the report contains and what leaves the phone, so update them
 * whenever report fields or the speed test change.
 */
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

private val continueButtonLabel: @Composable (RowScope.() -> Unit) = { Text("Понятно, продолжить") }
