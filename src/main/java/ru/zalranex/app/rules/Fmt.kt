/*
 * Formats numbers for Russian display text with units; ms and mbps share the tenth rounding and
 * comma decimal of one.
 */
package ru.zalranex.app.rules

import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.math.roundToLong

// Number formatting for user-facing text: whole numbers stay whole, everything
// else gets one decimal with a comma.
object Fmt {
    fun one(value: Double): String {
        val r = (value * 10).roundToLong() / 10.0
        // Whole results drop the fraction, so 12.96 becomes 129.6, then 130, then 13.0, and prints
        // as 13.
        return if (abs(r - r.roundToInt()) < 1e-9) r.roundToInt().toString()
        else r.toString().replace('.', ',')
    }

    fun ms(value: Double) = "${one(value)} мс"
    fun mbps(value: Double) = "${one(value)} Мбит/с"
    fun pct(value: Double) = "${value.roundToInt()} %"
    fun dbm(value: Int) = "$value дБм"

    fun networks(count: Int): String {
        val last = count % 10
        val lastTwo = count % 100
        val word = when {
            // Teens are checked first so 12 and 112 give сетей, while 21 gives сеть and 23 gives
            // сети.
            lastTwo in 11..14 -> "сетей"
            last == 1 -> "сеть"
            last in 2..4 -> "сети"
            else -> "сетей"
        }
        return "$count $word"
    }
}
