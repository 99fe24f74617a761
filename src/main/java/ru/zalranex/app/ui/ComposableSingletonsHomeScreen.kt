package ru.zalranex.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Stateless text lambdas, each created once and shared across recompositions.
 */
internal object `ComposableSingletons$HomeScreenKt` {
    val lambda_1: @Composable ColumnScope.() -> Unit = {
        Text(text = "Подключитесь к домашней сети Wi-Fi — проверять связь с роутером можно только через неё. Мобильный интернет для этого не подходит.", style = MaterialTheme.typography.bodyMedium)
    }

    /**
     * RowScope receiver matches a button content slot; only the label lives here.
     */
    val lambda_2: @Composable RowScope.() -> Unit = {
        Text(text = "Разрешить")
    }
}
