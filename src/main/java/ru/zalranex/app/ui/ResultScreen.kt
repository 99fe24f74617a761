package ru.zalranex.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.material3.Text

/**
 * RowScope receivers let these labels fill a Material button's content slot directly.
 */
private val detailsButtonLabel: @Composable (RowScope.() -> Unit) = { Text("Все подробности") }

private val shareButtonLabel: @Composable (RowScope.() -> Unit) = { Text("Поделиться отчётом") }

private val copyButtonLabel: @Composable (RowScope.() -> Unit) = { Text("Скопировать текст отчёта") }
