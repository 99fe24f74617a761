/*
 * Tests Updater's version-code check and its download flow against the local AppServer. One
 * download pauses while the device is offline and resumes once the network returns; the other
 * fails on an HTTP error. The flow is collected on Dispatchers.IO into a CopyOnWriteArrayList,
 * which the test thread polls at the same time.
 */
package ru.zalranex.app.update

import android.content.Context
import android.net.ConnectivityManager
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.zalranex.stubs.AppServer

@RunWith(RobolectricTestRunner::class)
class UpdaterTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun onlyAHigherVersionCodeIsAnUpdate() {
        // Code 6 counts as newer, while 5 and 4 do not, so an equal code is no update.
        assertTrue(Updater.isNewer(6))
        assertFalse(Updater.isNewer(5))
        assertFalse(Updater.isNewer(4))
    }

    @Test
    fun downloadWaitsForAConnectionThenFinishes() = runBlocking {
        val base = AppServer.pointAppAtLocal()
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val online = cm.activeNetworkInfo
        // Clearing the active network info makes the device look offline before the download
        // starts.
        shadowOf(cm).setActiveNetworkInfo(null)
        val seen = CopyOnWriteArrayList<UpdateProgress>()
        val job = launch(Dispatchers.IO) {
            Updater.download(app, Updater.Latest(6, "1.0.6", "$base/api/files/wificheck-1.0.6.apk")).collect { seen += it }
        }
        val deadline = System.currentTimeMillis() + 10_000
        while (seen.none { it.paused } && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertTrue(seen.any { it.paused })
        assertTrue(seen.none { it.stage == UpdateStage.READY })
        // Restoring the saved network info lets the download go on, and join waits for the flow to
        // end.
        shadowOf(cm).setActiveNetworkInfo(online)
        job.join()
        val last = seen.last()
        assertEquals(UpdateStage.READY, last.stage)
        // The last progress reports the length of the file actually written and 100 %.
        assertEquals(Updater.apkFile(app).length(), last.bytes)
        assertEquals(100, last.percent)
    }

    @Test
    fun anErrorAnswerEndsTheDownloadInsteadOfPausingIt() = runBlocking {
        val base = AppServer.pointAppAtLocal()
        val seen = CopyOnWriteArrayList<UpdateProgress>()
        // The timeout bounds the test if the flow paused instead of failing. A null result leaves
        // an empty message, so the assert below fails.
        val failure = withTimeoutOrNull(10_000) {
            runCatching { Updater.download(app, Updater.Latest(6, "1.0.6", "$base/api/files/missing.apk")).collect { seen += it } }
        }
        assertTrue(failure?.exceptionOrNull()?.message.orEmpty().contains("404"))
        assertTrue(seen.none { it.paused })
    }
}
