package ru.zalranex.app.net

import android.net.Network
import android.os.SystemClock
import java.net.InetAddress
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Проверка работы DNS. */
object Dns {

    /**
     * Разрешает [host] в сети [network] (или в сети по умолчанию, если её нет).
     * Возвращает успех, время ответа, число адресов и имя класса ошибки.
     */
    suspend fun resolve(network: Network?, host: String): DnsResult = withContext(Dispatchers.IO) {
        // elapsedRealtime is monotonic, so wall-clock changes do not distort ms.
        val start = SystemClock.elapsedRealtime()
        try {
            // With a network, the lookup is bound to it. Otherwise the default network is used.
            val addrs = network?.getAllByName(host) ?: InetAddress.getAllByName(host)
            DnsResult(
                ok = addrs.isNotEmpty(),
                ms = SystemClock.elapsedRealtime() - start,
                addresses = addrs.size,
                error = null,
            )
        } catch (e: Exception) {
            // Failures also report the elapsed time. Only the exception class name is kept.
            DnsResult(
                ok = false,
                ms = SystemClock.elapsedRealtime() - start,
                addresses = 0,
                error = e.javaClass.simpleName,
            )
        }
    }

    /** Первый попавшийся адрес хоста; null при ошибке или пустом ответе. */
    suspend fun firstAddress(network: Network?, host: String): String? = withContext(Dispatchers.IO) {
        // Any lookup failure becomes null instead of propagating.
        runCatching {
            (network?.getAllByName(host) ?: InetAddress.getAllByName(host)).firstOrNull()?.hostAddress
        }.getOrNull()
    }
}
