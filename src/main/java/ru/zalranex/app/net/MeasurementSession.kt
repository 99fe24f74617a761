/*
 * Runs one Wi-Fi check as a flow of session events. A background coroutine samples the current
 * link once a second, while the main body runs scan, gateway ping, DNS, server ping and download
 * one after another, setting a shared stage variable before each step. Both coroutines emit
 * Progress events built from elapsed time and a snapshot of the shared sample list. After the
 * steps, the body waits for enough samples or the time cap and stops the sampler. It then builds a
 * Measurement, evaluates it with RulesEngine and emits Done with a Report, or Failed if Wi-Fi is
 * missing at the start or at the end.
 */
package ru.zalranex.app.net

import android.content.Context
import android.os.Build
import android.os.SystemClock
import android.util.Log
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import ru.zalranex.app.BuildConfig
import ru.zalranex.app.report.DeviceFacts
import ru.zalranex.app.report.Report
import ru.zalranex.app.rules.Measurement
import ru.zalranex.app.rules.RulesEngine
import ru.zalranex.app.rules.Sample
import ru.zalranex.app.rules.WifiStd

/**
 * Прогон теста под прогрессбар.
 *
 * События по ходу: до 30 секунд семплируются RSSI и линк-скорости,
 * параллельно по очереди идут скан, ping шлюза, DNS, ping сервера,
 * скачивание. В конце собирается [Measurement] и прогоняется через
 * [RulesEngine].
 *
 * Прогресс — по времени, не по этапам, и до конца не выше 95%.
 */
class MeasurementSession(private val context: Context) {

    /**
     * Each collection starts a fresh run. The channelFlow scope lets the sampler launched below
     * emit events alongside the main body.
     */
    fun run(): Flow<SessionEvent> = channelFlow {
        val started = SystemClock.elapsedRealtime()
        val ctx = context.applicationContext

        val link = WifiMonitor.link.value
        if (link == null) {
            send(SessionEvent.Failed("Телефон не подключён к Wi-Fi"))
            return@channelFlow
        }
        val network = WifiMonitor.network
        val lp = WifiMonitor.linkProperties
        val gw = Gateway.read(ctx, lp)

        // The sampler appends to this list from its own coroutine, while progress() and the final
        // Measurement read it through toList snapshots, so it must tolerate concurrent reads and
        // writes.
        val samples = CopyOnWriteArrayList<Sample>()
        var stage = Stage.PREPARING

        fun progress() {
            val elapsed = SystemClock.elapsedRealtime() - started
            // Progress is driven by time, not by stage: at 10 s it is 10000*100/20000 = 50%, and
            // from 19 s on it stays at 95. A Progress event never reports 100; Done marks the
            // finish.
            val pct = ((elapsed * 100) / EXPECTED_MS)
                .toInt().coerceIn(0, 95)
            // trySend does not suspend, so this plain local function can be called from both
            // coroutines. If the channel buffer is full, the event is dropped rather than waited
            // on.
            trySend(SessionEvent.Progress(stage, pct, samples.toList()))
        }

        progress()

        // --- Параллельно пошли две задачи: семплинг линка и сам тест. ---

        val sampler = launch {
            // There are MAX_SECONDS + 1 ticks, with indices 0 to 30. The index counts ticks, so a
            // tick with no link adds no sample and leaves a gap in the indices.
            repeat(MAX_SECONDS + 1) { i ->
                if (!isActive) return@launch
                WifiMonitor.refresh(ctx)
                WifiMonitor.link.value?.let { l ->
                    samples += Sample(i, l.rssi, l.txMbps, l.rxMbps)
                }
                progress()
                delay(1_000)
            }
        }

        stage = Stage.SCANNING
        progress()
        val scan = WifiScanner.scan(ctx)
        Log.i(TAG, "соседей найдено: ${scan.results.size}, свежий скан: ${scan.fresh}")

        stage = Stage.PING_GATEWAY
        progress()
        // With no IPv4 gateway address, no probe is run and the Measurement gets a null gateway.
        val gatewayPing = gw.ipv4?.let {
            Ping.probe(network, it, gw.ifaceName, GATEWAY_PROBES, ports = GATEWAY_PORTS)
        }

        stage = Stage.DNS
        progress()
        // A malformed SERVER_BASE gives a null host, which skips DNS and the server ping. The
        // download still gets the raw base string.
        val host = runCatching { URL(BuildConfig.SERVER_BASE).host }.getOrNull()
        val dns = host?.let { Dns.resolve(network, it) }

        stage = Stage.PING_SERVER
        progress()
        val serverIp = host?.let { Dns.firstAddress(network, it) }
        val serverPing = serverIp?.let {
            // Для сервера проба идет по HTTPS-порту.
            Ping.probe(network, it, gw.ifaceName, SERVER_PROBES, ports = SERVER_PORTS)
        }

        stage = Stage.DOWNLOAD
        progress()
        val download = Download.run(network, BuildConfig.SERVER_BASE)

        // Дождаться дополнительных семплов, если тест кончился раньше времени,
        // но не дольше MAX_SECONDS от начала прогона.
        while (samples.size < MIN_SAMPLES &&
            SystemClock.elapsedRealtime() - started < MAX_SECONDS * 1_000L
        ) {
            // Example: if the steps finish at 8 s with 9 samples, this polls every 250 ms until 12
            // samples arrive, about 3 s later. If the link keeps reading null, it stops at 30 s
            // from the start.
            delay(250)
        }
        // Cancelling before the Measurement snapshot means no sample is added after it is taken.
        sampler.cancel()

        stage = Stage.EVALUATING
        progress()

        // The link is read again because the one checked at the start may be gone. All link fields
        // below come from this final reading.
        val s = WifiMonitor.link.value
        if (s == null) {
            send(SessionEvent.Failed("Wi-Fi отключился во время проверки"))
            return@channelFlow
        }

        // If the scan did not include our own BSSID, ownAp is null. Width and BSS load are then
        // null, the center frequency is 0 and the AP standard is UNKNOWN.
        val ownAp = Neighbors.ownAp(scan.results, s.bssid)
        val bss = ownAp?.let(Neighbors::bssLoad)

        val m = Measurement(
            ssid = s.ssid,
            bssidOui = WifiReaders.ouiOf(s.bssid),
            vendor = Oui.vendor(ctx, s.bssid),
            frequencyMhz = s.frequencyMhz.takeIf { it > 0 },
            widthMhz = ownAp?.let(Neighbors::widthMhz),
            centerFreqMhz = ownAp?.centerFreq0 ?: 0,
            linkStd = s.standard,
            apStd = ownAp?.let(Neighbors::standardOf) ?: WifiStd.UNKNOWN,
            linkTxMbps = s.txMbps,
            linkRxMbps = s.rxMbps,
            maxTxMbps = s.maxTxMbps,
            securityName = s.securityName
                ?: ownAp?.let { WifiReaders.securityFromCapabilities(it.capabilities) },
            samples = samples.toList(),
            phone5GHz = WifiScanner.supports5GHz(ctx),
            phone6GHz = WifiScanner.supports6GHz(ctx),
            validated = s.validated,
            captivePortal = s.captivePortal,
            wifiIsDefault = s.isDefault,
            metered = s.metered,
            neighborsKnown = scan.allowed,
            neighbors = Neighbors.toFacts(scan.results, s.bssid, s.ssid),
            ownUtilizationPct = bss?.utilizationPct,
            ownStationCount = bss?.stationCount,
            scanFresh = scan.fresh,
            scanThrottled = scan.throttled,
            gatewayFound = gw.found,
            gatewaySource = gw.source,
            gateway = gatewayPing,
            server = serverPing,
            dnsMs = dns?.ms,
            dnsOk = dns?.ok,
            download = download,
            locationGranted = Permissions.locationGranted(ctx),
            locationEnabled = Permissions.locationEnabled(ctx),
            durationMs = SystemClock.elapsedRealtime() - started,
        )

        val verdict = RulesEngine.evaluate(m)
        Log.i(TAG, "вердикт: ${verdict.verdict} (${verdict.subtitle})")

        send(SessionEvent.Done(Report(deviceFacts(), m, verdict)))
    }

    /**
     * The timestamp is taken when this is called, which is at the end of the run. It uses the
     * Russian locale and the pattern dd.MM.yyyy, HH:mm.
     */
    private fun deviceFacts(): DeviceFacts = DeviceFacts(
        model = "${Build.MANUFACTURER} ${Build.MODEL}",
        androidRelease = Build.VERSION.RELEASE ?: "?",
        androidSdk = Build.VERSION.SDK_INT,
        appVersion = "${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})",
        whenText = SimpleDateFormat("dd.MM.yyyy, HH:mm", Locale("ru")).format(Date()),
    )

    private companion object {
        private const val TAG = "WifiCheck"
        /** Полный прогон по шкале. Быстрый тест может закончиться раньше. */
        private const val EXPECTED_MS = 20L * 1_000L
        /** Сколько семплов RSSI ждём перед оценкой. */
        private const val MIN_SAMPLES = 12
        /** Верхняя граница семплинга и ожидания семплов, в секундах. */
        private const val MAX_SECONDS = 30
        private const val GATEWAY_PROBES = 20
        private const val SERVER_PROBES = 15
        // The gateway is probed on ports 80, 443 and 53, and the server only on 443.
        private val GATEWAY_PORTS = listOf(80, 443, 53)
        private val SERVER_PORTS = listOf(443)
    }
}
