package ru.zalranex.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each lambda is a val of this object, built once per process, so callers pass the same instance
 * on every recomposition.
 */
internal object `ComposableSingletons$AboutScreenKt` {
    val lambda_1: @Composable ColumnScope.() -> Unit = {
        Text(text = "Меряет связь телефона с роутером — уровень сигнала, диапазон, канал, помехи от соседних сетей, задержку — и отдельно участок от роутера до интернета. Вывод отвечает на вопрос, который трудно решить на глаз: проблема в Wi-Fi или дальше, у провайдера.", style = MaterialTheme.typography.bodyMedium)
    }

    /**
     * Three paragraphs in fixed order, each its own Text; the ColumnScope receiver means it runs
     * only inside a column slot.
     */
    val lambda_2: @Composable ColumnScope.() -> Unit = {
        Text(text = "Приложение не создаёт учётных записей, не ведёт истории и ничего не отправляет само. Отчёт вы передаёте сами кнопкой «Поделиться» — тому, кому считаете нужным.", style = MaterialTheme.typography.bodyMedium)
        Text(text = "Из соседних сетей берутся имя, канал, уровень и ширина — ровно то, что любой телефон показывает в списке доступных сетей. Адреса устройств не собираются; от адреса вашей точки доступа остаются три байта, по которым определяется производитель.", style = MaterialTheme.typography.bodyMedium)
        Text(text = "В сеть приложение выходит только ради замера скорости: скачивает несколько мегабайт с нашего сервера и пингует его. Ничего о вас при этом не передаётся.", style = MaterialTheme.typography.bodyMedium)
    }

    /**
     * Stateless: reads only the theme's typography.
     */
    val lambda_3: @Composable ColumnScope.() -> Unit = {
        Text(text = "Приложение видит сеть глазами телефона. Оно не заходит в роутер, ничего в нём не меняет и не может проверить, что происходит на линии провайдера дальше первого узла.", style = MaterialTheme.typography.bodyMedium)
    }
}
