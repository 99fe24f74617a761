package ru.zalranex.app.net

import android.content.Context
import android.util.Log
import java.io.BufferedReader
import java.io.InputStreamReader

/**
 * Локальная (офлайн) таблица производителей по OUI — БЕЗ внешних вызовов.
 * Файл assets/oui.tsv: строки "префикс\tпроизводитель", строки с # — комментарии.
 * Грузится лениво и кэшируется в памяти.
 */
object Oui {

    private const val FILE = "oui.tsv"
    private const val TAG = "WifiCheckNet"

    @Volatile
    private var table: Map<String, String>? = null

    /** Производитель по BSSID либо null (нет в таблице / некорректный BSSID). */
    fun vendor(context: Context, bssid: String?): String? {
        val prefix = WifiReaders.ouiOf(bssid) ?: return null
        return load(context)[prefix]
    }

    private fun load(context: Context): Map<String, String> {
        var t = table
        if (t != null) return t
        // A failed read caches an empty map, so the file is not read again for the life of the
        // process.
        t = runCatching {
            val map = HashMap<String, String>(9000)
            context.applicationContext.assets.open(FILE).bufferedReader().useLines { lines ->
                lines.forEach { line ->
                    if (!line.startsWith("#") && line.isNotBlank()) {
                        val tab = line.indexOf('\t')
                        // `tab > 0` skips lines without a tab and lines with an empty prefix. The
                        // prefix is not trimmed, so it must match ouiOf output exactly.
                        if (tab > 0) map[line.substring(0, tab)] = line.substring(tab + 1).trim()
                    }
                }
            }
            map
        }.onFailure { Log.w(TAG, "таблица производителей не прочиталась: $it") }
            .getOrElse { emptyMap() }
        table = t
        return t
    }
}
