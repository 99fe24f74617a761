package ru.zalranex.app.net

/**
 * Результат [Gateway.read].
 */
data class GatewayInfo(
    val ipv4: String?,
    val source: String,
    val ifaceName: String?,
    val dnsCount: Int,
    /** Один из DNS-серверов совпадает с IP шлюза. */
    val dnsIsGateway: Boolean,
    /** Активен Private DNS (DoT). */
    val privateDns: Boolean,
) {
    /**
     * True whenever source is "route" or "dhcp".
     */
    val found: Boolean get() = ipv4 != null
}
