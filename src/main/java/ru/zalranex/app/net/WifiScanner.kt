package ru.zalranex.app.net

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.os.Build
import android.os.SystemClock
import android.util.Log
import androidx.core.content.ContextCompat
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Сканирует соседние сети и отдаёт [ScanOutcome] с флагом свежести.
 *
 * Метод подписан на SCAN_RESULTS_AVAILABLE и, дождавшись свежих данных,
 * отдаёт их; если система запуск отклонила или ждать нечего — кэш с
 * пометкой устаревания.
 */
object WifiScanner {

    private const val TAG = "WifiCheckNet"

    suspend fun scan(context: Context, timeoutMs: Long = 6_000): ScanOutcome {
        // The receiver is registered and unregistered on this same application context.
        val app = context.applicationContext
        val wm = app.getSystemService(Context.WIFI_SERVICE) as? WifiManager
            ?: return ScanOutcome(emptyList(), false, null, false, false)
        // Without permission no scan is started, and the outcome matches the one for a missing
        // WifiManager.
        if (!Permissions.canSeeNeighbors(app)) {
            return ScanOutcome(emptyList(), false, null, false, false)
        }

        // An exception from startScan is treated the same as a refusal, and the cache is returned.
        val accepted = runCatching { @Suppress("DEPRECATION") wm.startScan() }.getOrDefault(false)
        if (!accepted) {
            // Система отклонила запуск — отдаём то, что лежит в кэше.
            val cached = cachedResults(wm)
            Log.i(TAG, "сканирование ограничено системой, берём кэш: ${cached.size}")
            return ScanOutcome(cached, false, ageOf(cached), true, true)
        }

        // On timeout fresh is false, but the cached results are still read and returned, so
        // callers get data either way.
        val fresh = withTimeoutOrNull(timeoutMs) { awaitResults(app) } ?: false
        val cached = cachedResults(wm)
        return ScanOutcome(cached, fresh, ageOf(cached),
            false, true)
    }

    /**
     * Приёмник живёт ровно столько, сколько нужно одному результату:
     * после первого broadcast он отписывается сам, а invokeOnCancellation
     * отписывает его при отмене, в том числе по таймауту. Проверка
     * isActive не даёт возобновить continuation повторно.
     */
    private suspend fun awaitResults(app: Context): Boolean =
        suspendCancellableCoroutine { cont ->
            val receiver = object : BroadcastReceiver() {
                override fun onReceive(c: Context, intent: Intent) {
                    runCatching { app.unregisterReceiver(this) }
                    // A failed scan is broadcast too, with EXTRA_RESULTS_UPDATED false; a broadcast that
                    // doesn't say counts as fresh.
                    if (cont.isActive) cont.resume(intent.getBooleanExtra(WifiManager.EXTRA_RESULTS_UPDATED, true))
                }
            }
            val filter = IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
            // Приёмник не экспортируется: нужен только системный broadcast.
            ContextCompat.registerReceiver(
                app, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED
            )
            cont.invokeOnCancellation {
                runCatching { app.unregisterReceiver(receiver) }
            }
        }

    /**
     * If reading scanResults fails, an empty list is returned.
     */
    private fun cachedResults(wm: WifiManager): List<ScanResult> =
        runCatching { wm.scanResults }.getOrDefault(emptyList())

    /**
     * ScanResult.timestamp — микросекунды с момента загрузки устройства,
     * как и SystemClock.elapsedRealtime() (в миллисекундах). Возвращает
     * возраст самого свежего результата в миллисекундах.
     */
    private fun ageOf(results: List<ScanResult>): Long? {
        val newest = results.maxOfOrNull { it.timestamp } ?: return null
        // A zero or negative timestamp gives no usable time, so the age is reported as unknown
        // (null).
        if (newest <= 0L) return null
        // Timestamp is in microseconds and elapsedRealtime in milliseconds. E.g. 115000000 µs
        // becomes 115000 ms, and at elapsedRealtime 120000 the age is 5000 ms.
        return SystemClock.elapsedRealtime() - newest / 1000
    }

    /**
     * Поддержка 5 ГГц по флагу диапазона у WifiManager.
     */
    fun supports5GHz(context: Context): Boolean {
        val wm = context.applicationContext
            .getSystemService(Context.WIFI_SERVICE) as? WifiManager ?: return false
        return runCatching { wm.is5GHzBandSupported }.getOrDefault(false)
    }

    fun supports6GHz(context: Context): Boolean {
        // is6GHzBandSupported exists only from API 30, so older devices return false without
        // calling it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return false
        val wm = context.applicationContext
            .getSystemService(Context.WIFI_SERVICE) as? WifiManager ?: return false
        return runCatching { wm.is6GHzBandSupported }.getOrDefault(false)
    }
}
