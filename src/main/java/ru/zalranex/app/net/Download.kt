package ru.zalranex.app.net

import android.net.Network
import android.os.SystemClock
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.zalranex.app.rules.DownloadFact

/**
 * Закачка тестового блоба с сервера WifiCheck и замер скорости. Если передана сеть,
 * соединение открывается через неё, иначе через сеть по умолчанию.
 */
object Download {

    private const val TAG = "WifiCheckNet"
    private const val USER_AGENT = "WifiCheck/Android"

    /** Минимум байт. Если получено меньше, замер не считается годным. */
    private const val MIN_USEFUL_BYTES = 256 * 1024

    /**
     * Качаем bytes с сервера и меряем скорость.
     * hardTimeoutMs страховка от зависания: даже если сервер дал гигантский файл,
     * прекращаем через таймаут и считаем скорость по уже доехавшему. Цифра не
     * идеально точная, но экран остаётся живым.
     */
    suspend fun run(
        network: Network?,
        baseUrl: String,
        bytes: Int = 4 * 1024 * 1024,
        hardTimeoutMs: Long = 10_000,
    ): DownloadFact = withContext(Dispatchers.IO) {
        val url = URL("$baseUrl/api/blob?bytes=$bytes")
        var connection: HttpURLConnection? = null
        try {
            connection = (network?.openConnection(url) ?: url.openConnection()) as HttpURLConnection
            connection.connectTimeout = 5_000
            connection.readTimeout = 5_000
            connection.useCaches = false
            connection.requestMethod = "GET"
            // Без сжатия, иначе измерялись бы байты после сжатия.
            connection.setRequestProperty("Accept-Encoding", "identity")
            connection.setRequestProperty("Cache-Control", "no-store")
            connection.setRequestProperty("User-Agent", USER_AGENT)

            // Taken before responseCode, so firstByteMs includes connecting and waiting for
            // headers.
            val startedAt = SystemClock.elapsedRealtime()
            val status = connection.responseCode
            if (status !in 200..299) {
                return@withContext DownloadFact(
                    ok = false, mbps = 0.0, firstByteMs = 0, bytesRead = 0,
                    error = "сервер ответил $status",
                )
            }

            var firstByteAt = -1L
            var total = 0L
            connection.inputStream.use { input ->
                val buffer = ByteArray(32 * 1024)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    if (firstByteAt < 0) firstByteAt = SystemClock.elapsedRealtime()
                    total += read
                    // The deadline is checked only after a read returns, so a stalled read can
                    // overrun it by up to readTimeout (5 s).
                    if (SystemClock.elapsedRealtime() - startedAt > hardTimeoutMs) break
                }
            }
            val finishedAt = SystemClock.elapsedRealtime()
            // Covers an empty body. The result then reports zero bytes and no speed.
            if (total <= 0 || firstByteAt < 0) {
                return@withContext DownloadFact(
                    ok = false, mbps = 0.0, firstByteMs = 0, bytesRead = 0,
                    error = "сервер не прислал данных",
                )
            }
            // Timing starts at the first byte, so connect and header time stay out of the speed.
            // Clamping to 1 ms avoids dividing by zero when everything arrived at once.
            val elapsedMs = (finishedAt - firstByteAt).coerceAtLeast(1)
            // Bits per millisecond divided by 1000 gives decimal Mbps. For example, 4,194,304
            // bytes in 2000 ms is 4194304 × 8 / 2000 / 1000 ≈ 16.78 Mbps.
            val mbps = total * 8.0 / elapsedMs / 1_000.0
            DownloadFact(
                ok = total >= MIN_USEFUL_BYTES,
                mbps = mbps,
                firstByteMs = firstByteAt - startedAt,
                bytesRead = total,
                error = if (total >= MIN_USEFUL_BYTES) null else "получено слишком мало данных",
            )
        } catch (e: Exception) {
            // Any failure becomes ok = false with the exception class name as the error.
            Log.w(TAG, "закачка не удалась: $e")
            DownloadFact(
                ok = false,
                mbps = 0.0,
                firstByteMs = 0,
                bytesRead = 0,
                error = e.javaClass.simpleName,
            )
        } finally {
            // Runs on early returns and errors too, so the connection is always released.
            connection?.disconnect()
        }
    }
}
