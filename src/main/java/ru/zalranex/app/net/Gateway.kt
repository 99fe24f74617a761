package ru.zalranex.app.net

import android.content.Context
import android.net.DhcpInfo
import android.net.LinkProperties
import android.net.wifi.WifiManager
import java.net.Inet4Address

/**
 * Узнаём IPv4 шлюза по порядку:
 *
 * 1) Маршрут по умолчанию из LinkProperties.
 * 2) WifiManager.dhcpInfo как запасной вариант.
 * 3) Ничего, тогда source = "none".
 */
object Gateway {

    /**
     * IP шлюза плюс факт и источник. [lp] может отсутствовать, тогда автоматом
     * уйдём в запасной путь через WifiManager.dhcpInfo. [context] нужен ровно
     * для этого запасного вызова.
     */
    fun read(context: Context, lp: LinkProperties?): GatewayInfo {
        // Only a default route with an IPv4 gateway counts. IPv6 defaults are ignored and fall
        // through to DHCP.
        val routeGateway = lp?.routes
            ?.firstOrNull { route -> route.isDefaultRoute && route.hasGateway() && route.gateway is Inet4Address }
            ?.gateway
            ?.hostAddress

        val dns = lp?.dnsServers ?: emptyList()
        val privateDns = lp?.isPrivateDnsActive ?: false
        val linkIface = lp?.interfaceName

        if (usable(routeGateway)) {
            return GatewayInfo(
                ipv4 = routeGateway,
                source = "route",
                ifaceName = linkIface,
                dnsCount = dns.size,
                dnsIsGateway = dns.any { it.hostAddress == routeGateway },
                privateDns = privateDns,
            )
        }

        // Запасной путь через DHCP.
        val dhcpGateway = dhcpGateway(context)
        return GatewayInfo(
            ipv4 = dhcpGateway,
            source = if (dhcpGateway != null) "dhcp" else "none",
            ifaceName = linkIface,
            dnsCount = dns.size,
            dnsIsGateway = dhcpGateway != null && dns.any { it.hostAddress == dhcpGateway },
            privateDns = privateDns,
        )
    }

    /** Шлюз из WifiManager.dhcpInfo (устаревший API). */
    @Suppress("DEPRECATION")
    private fun dhcpGateway(context: Context): String? {
        val wifiManager = context.applicationContext
            .getSystemService(Context.WIFI_SERVICE) as? WifiManager ?: return null
        val info: DhcpInfo = runCatching { wifiManager.dhcpInfo }.getOrNull() ?: return null
        // Zero means DHCP reported no gateway.
        if (info.gateway == 0) return null
        // DhcpInfo.gateway лежит как int в little-endian.
        val gw = info.gateway
        val ip = "${gw and 0xFF}.${(gw shr 8) and 0xFF}.${(gw shr 16) and 0xFF}.${(gw shr 24) and 0xFF}"
        return ip.takeIf(::usable)
    }

    private fun usable(ip: String?): Boolean {
        if (ip.isNullOrBlank()) return false
        if (ip == "0.0.0.0") return false
        if (ip.startsWith("127.")) return false
        return true
    }

    /** true, если ip — IPv4-адрес из частных диапазонов RFC 1918. */
    fun isPrivate(ip: String?): Boolean {
        if (ip == null) return false
        // Non-numeric parts are dropped, so the size check requires four numeric parts.
        val parts = ip.split(".").mapNotNull(String::toIntOrNull)
        if (parts.size != 4) return false
        return when {
            parts[0] == 10 -> true                              // 10.0.0.0/8
            parts[0] == 192 && parts[1] == 168 -> true          // 192.168.0.0/16
            // 172.16 to 172.31 is exactly the /12 block.
            parts[0] == 172 && parts[1] in 16..31 -> true       // 172.16.0.0/12
            else -> false
        }
    }
}
