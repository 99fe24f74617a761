/*
 * Holds the outcome of one DNS lookup: success flag, elapsed milliseconds, address count and error
 * class name.
 */
package ru.zalranex.app.net

data class DnsResult(val ok: Boolean, val ms: Long, val addresses: Int, val error: String?)
