package ru.zalranex.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object `ComposableSingletons$DetailsScreenKt` {
    /**
     * RowScope receiver fits a button's content slot; holds only its label.
     */
    val lambda_1: @Composable RowScope.() -> Unit = {
        Text(text = "Поделиться отчётом")
    }
}
