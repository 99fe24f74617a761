package ru.zalranex.app.net

import android.net.Network
import android.util.Log
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.zalranex.app.rules.PingFact

/**
 * Замер связности до [host]: системный `ping` (ICMP), а если он не получил ни одного ответа —
 * замер времени TCP-соединения на [ports]. Без ответа в обоих случаях — метод "none".
 */
object Ping {

    private const val TAG = "WifiCheckNet"
    private const val CONNECT_TIMEOUT_MS = 1_000

    suspend fun probe(
        network: Network?,
        host: String,
        ifaceName: String?,
        count: Int,
        ports: List<Int> = listOf(443),
    ): PingFact = withContext(Dispatchers.IO) {
        val icmp = runCatching { icmp(host, ifaceName, count) }
            .onFailure { Log.w(TAG, "ping не запустился: $it") }
            .getOrNull()
        if (icmp != null && icmp.rtts.isNotEmpty()) {
            val received = icmp.received ?: icmp.rtts.size
            return@withContext fact("icmp", icmp.transmitted ?: count, received, icmp.rtts)
        }
        val tcp = tcp(network, host, count, ports)
        if (tcp.isNotEmpty()) return@withContext fact("tcp", count, tcp.size, tcp)
        PingFact("none", count, 0, 0.0, 0.0, 0.0, 0.0, Stats.lossPct(count, 0), emptyList())
    }

    private fun fact(method: String, sent: Int, received: Int, rtts: List<Double>): PingFact {
        val s = Stats.series(rtts)
        return PingFact(
            method = method,
            sent = sent,
            received = received,
            minMs = s?.min ?: 0.0,
            avgMs = s?.avg ?: 0.0,
            maxMs = s?.max ?: 0.0,
            jitterMs = s?.jitter ?: 0.0,
            lossPct = Stats.lossPct(sent, received),
            rtts = rtts,
        )
    }

    private fun icmp(host: String, ifaceName: String?, count: Int): PingParser.Parsed {
        val cmd = mutableListOf("ping", "-n", "-c", "$count", "-i", "0.2", "-W", "1")
        if (ifaceName != null) cmd += listOf("-I", ifaceName)
        cmd += host
        val process = ProcessBuilder(cmd).redirectErrorStream(true).start()
        val output = StringBuilder()
        val reader = Thread { output.append(process.inputStream.bufferedReader().readText()) }
        reader.start()
        // Every probe waits at most a second for its answer, so the whole run has a firm bound.
        if (!process.waitFor(count * 1_200L + 3_000L, TimeUnit.MILLISECONDS)) process.destroy()
        reader.join(1_000)
        return PingParser.parse(output.toString())
    }

    /** Время установления TCP-соединения, мс; пробы идут на первый порт, который принял соединение. */
    private fun tcp(network: Network?, host: String, count: Int, ports: List<Int>): List<Double> {
        val port = ports.firstOrNull { connectMs(network, host, it) != null } ?: return emptyList()
        return (1..count).mapNotNull { connectMs(network, host, port) }
    }

    private fun connectMs(network: Network?, host: String, port: Int): Double? = try {
        Socket().use { socket ->
            network?.bindSocket(socket)
            val started = System.nanoTime()
            socket.connect(InetSocketAddress(host, port), CONNECT_TIMEOUT_MS)
            (System.nanoTime() - started) / 1_000_000.0
        }
    } catch (e: Exception) {
        null
    }
}
