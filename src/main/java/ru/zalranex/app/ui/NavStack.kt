package ru.zalranex.app.ui

import androidx.compose.runtime.mutableStateListOf

/**
 * Простой стековый навигатор. [entries] — наблюдаемый список через [mutableStateListOf],
 * поэтому изменения стека вызывают перерисовку в Compose.
 */
class NavStack(initial: Screen) {
    val entries = mutableStateListOf(initial)

    val current: Screen get() = entries.last()

    fun push(screen: Screen) {
        entries.add(screen)
    }

    /** False, если идти уже некуда. */
    fun pop(): Boolean {
        // Never removes the last entry, so current always has a screen.
        if (entries.size <= 1) return false
        entries.removeAt(entries.lastIndex)
        return true
    }

    fun reset(screen: Screen) {
        // Leaves exactly one entry, so pop returns false until the next push.
        entries.clear()
        entries.add(screen)
    }
}
