/*
 * Stores the accepted consent version in a private preferences file. `init` must run before
 * `consentVersion` is read or written, and the value reads as 0 until something is saved.
 */
package ru.zalranex.app

import android.content.Context
import android.content.SharedPreferences

/** Настройки приложения. */
object Prefs {
    private const val FILE = "settings"
    private const val KEY_CONSENT = "consent_version"

    /**
     * Unset until `init` runs; touching `consentVersion` earlier throws
     * `UninitializedPropertyAccessException`.
     */
    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        prefs = context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)
    }

    /** Версия, с которой согласился пользователь. 0 — не согласился. */
    var consentVersion: Int
        get() = prefs.getInt(KEY_CONSENT, 0)
        set(value) { prefs.edit().putInt(KEY_CONSENT, value).apply() }
}
