package ru.zalranex.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/** Подключает [NavStack] к системной «Назад»: экран назад, а не выход из приложения. */
@Composable
fun rememberNavStack(initial: Screen): NavStack {
    val nav = remember { NavStack(initial) }
    // Enabled only above the root, so back on the last screen goes to the system.
    BackHandler(enabled = nav.entries.size > 1) { nav.pop() }
    return nav
}
