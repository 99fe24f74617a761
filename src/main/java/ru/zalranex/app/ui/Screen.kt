/*
 * Lists the app's fixed set of screens as singleton objects, so a `when` over them must be
 * exhaustive.
 */
package ru.zalranex.app.ui

sealed interface Screen {
    data object Onboarding : Screen

    data object Home : Screen

    data object Measuring : Screen

    data object Result : Screen

    data object Details : Screen

    data object About : Screen
}
