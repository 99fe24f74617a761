package ru.zalranex.app.safety

import ru.zalranex.app.Prefs

/** Tracks whether the user has accepted the current consent version. */
object Consent {
    const val CURRENT_VERSION = 1
    /**
     * >= keeps a higher stored version accepted; raising CURRENT_VERSION asks everyone again.
     */
    val accepted: Boolean get() = Prefs.consentVersion >= CURRENT_VERSION
    fun accept() { Prefs.consentVersion = CURRENT_VERSION }
}
