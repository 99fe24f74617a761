// Stand-in, not app code: the home router that the phone's input names, made as a host on this
// machine in a network namespace of its own (ip netns and a veth pair), so that the gateway ping
// gets a real answer. Nothing outside this machine is pinged or connected to.
package ru.zalranex.stubs

import java.util.concurrent.TimeUnit

object Router {
    private const val NS = "wificheck-router"
    private var made: String? = null

    /** Makes [gateway] answer on this machine; false, with the reason printed, where it can't. */
    @Synchronized
    fun ensure(gateway: String): Boolean {
        if (made == gateway || answers(gateway)) return true
        val parts = gateway.split(".")
        val host = (parts.dropLast(1) + ((parts.last().toInt() % 250) + 1).toString()).joinToString(".")
        sh("ip", "netns", "del", NS)
        val ok = sh("ip", "netns", "add", NS) &&
            sh("ip", "link", "add", "wc-host", "type", "veth", "peer", "name", "wc-router") &&
            sh("ip", "link", "set", "wc-router", "netns", NS) &&
            sh("ip", "addr", "add", "$host/24", "dev", "wc-host") &&
            sh("ip", "link", "set", "wc-host", "up") &&
            sh("ip", "netns", "exec", NS, "ip", "addr", "add", "$gateway/24", "dev", "wc-router") &&
            sh("ip", "netns", "exec", NS, "ip", "link", "set", "wc-router", "up") &&
            sh("ip", "netns", "exec", NS, "ip", "link", "set", "lo", "up")
        if (!ok) {
            sh("ip", "netns", "del", NS)
            System.err.println("[router] no network namespace could be made here: the route to $gateway is left out")
            return false
        }
        made = gateway
        Runtime.getRuntime().addShutdownHook(Thread { sh("ip", "netns", "del", NS) })
        return true
    }

    private fun answers(ip: String) = sh("ping", "-n", "-c", "1", "-W", "1", ip)

    private fun sh(vararg cmd: String): Boolean = runCatching {
        val p = ProcessBuilder(*cmd).redirectErrorStream(true).start()
        p.inputStream.readBytes()
        p.waitFor(10, TimeUnit.SECONDS) && p.exitValue() == 0
    }.getOrDefault(false)
}
