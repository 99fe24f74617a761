package ru.zalranex.app

import android.Manifest
import android.content.Intent
import android.provider.Settings
import java.io.StringReader
import java.util.Properties
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import ru.zalranex.app.net.WifiMonitor
import ru.zalranex.app.report.ResultStore
import ru.zalranex.app.rules.Verdict
import ru.zalranex.app.safety.Consent
import ru.zalranex.stubs.AppDriver
import ru.zalranex.stubs.AppServer
import ru.zalranex.stubs.Phone

/** One test a job of the app, on the phone's and the server's stand-ins in stubs/. */
@RunWith(RobolectricTestRunner::class)
class AppJobsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val driver = AppDriver()
    private var phone: Phone? = null

    private fun start(input: String = "", consent: Boolean = true) {
        AppServer.pointAppAtLocal()
        val props = Properties().apply {
            Phone.DEFAULT.reader().use { load(it) }
            load(StringReader(input))
        }
        // Robolectric keeps the WifiMonitor object across tests, as one long-lived process would:
        // join it to this test's ConnectivityManager.
        WifiMonitor.stop(app)
        WifiMonitor.start(app)
        ResultStore.last = null
        phone = Phone(props).also { it.apply(app) }
        if (consent) Consent.accept()
        driver.launch()
    }

    @After
    fun wifiOff() {
        runCatching { phone?.disconnect(app) }
        driver.close()
    }

    private fun texts() = driver.texts()

    private fun check() {
        start()
        driver.tap("Начать проверку")
        assertTrue(texts().any { it.startsWith("Полнота проверки: ") })
    }

    @Test
    fun firstLaunchShowsOnboarding() {
        start(consent = false)
        assertTrue("[Понятно, продолжить]" in texts())
        assertFalse("[Начать проверку]" in texts())
    }

    @Test
    fun consentLeadsHomeAndLasts() {
        start(consent = false)
        driver.tap("Понятно, продолжить")
        assertTrue("[Начать проверку]" in texts())
        driver.relaunch()
        assertTrue("[Начать проверку]" in texts())
    }

    @Test
    fun homeShowsTheLiveLink() {
        start("wifi.validated=false")
        val t = texts()
        for (line in listOf("HomeNet", "-63 дБм — хороший", "2,4 ГГц, канал 6", "72 Мбит/с", "802.11n (Wi-Fi 4)",
            "система не подтверждает")) {
            assertTrue(line, line in t)
        }
    }

    @Test
    fun withoutWifiTheCheckCannotStart() {
        start("wifi.connected=false")
        assertTrue("Телефон не подключён к Wi-Fi" in texts())
        assertTrue("[Начать проверку — недоступна]" in texts())
    }

    @Test
    fun locationIsAskedForAndThePromptGoesOnceGranted() {
        start("location.granted=false")
        driver.tap("Разрешить")
        assertTrue(driver.events().any { it.startsWith("permission request: ") && Manifest.permission.ACCESS_FINE_LOCATION in it })
        assertTrue(driver.allow())
        assertFalse("Нужен доступ к местоположению" in texts())
    }

    @Test
    fun locationOffOpensTheSystemSettings() {
        start("location.enabled=false")
        driver.tap("Открыть настройки")
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).nextStartedActivity.action)
        driver.locationOn()
        assertFalse("Включите геолокацию" in texts())
    }

    @Test
    fun checkRunsStagesAndMeasuresTheServer() {
        start()
        driver.tap("Начать проверку", wait = false)
        assertTrue("Идёт проверка" in texts())
        driver.settle()
        val t = texts()
        assertTrue(t.any { it.startsWith("· Скорость из интернета: ") && it.endsWith("Мбит/с") })
        assertTrue(t.any { it.startsWith("· До интернета: ") && "без потерь" in it })
    }

    @Test
    fun cancelReturnsHome() {
        start()
        driver.tap("Начать проверку", wait = false)
        driver.tap("Отменить")
        assertTrue("[Начать проверку]" in texts())
    }

    @Test
    fun wifiLostDuringTheCheckShowsAToastAndHome() {
        start()
        driver.tap("Начать проверку", wait = false)
        phone!!.disconnect(app)
        driver.settle()
        assertEquals("Wi-Fi отключился во время проверки", ShadowToast.getTextOfLatestToast())
        assertTrue("Телефон не подключён к Wi-Fi" in texts())
    }

    @Test
    fun resultShowsVerdictAdviceChartFindingsAndRetries() {
        check()
        val t = texts()
        assertTrue(Verdict.entries.any { it.title == t.first() })
        for (line in listOf("Что сделать", "1.", "Кто занимает эфир", "Что измерено")) assertTrue(line, line in t)
        driver.tap("Повторить проверку", wait = false)
        assertTrue("Идёт проверка" in texts())
    }

    @Test
    fun detailsShowEveryMeasuredFact() {
        check()
        driver.tap("Все подробности")
        val t = texts()
        for (line in listOf("Подробности проверки", "Связь с роутером", "Участок до интернета", "Занятость эфира, 2,4 ГГц",
            "Сети на 2,4 ГГц — 5", "Как проходила проверка")) {
            assertTrue(line, line in t)
        }
    }

    @Test
    fun shareHandsTheReportToTheSystemSheet() {
        check()
        driver.tap("Поделиться отчётом")
        val report = ResultStore.last!!
        @Suppress("DEPRECATION")
        val send = shadowOf(app).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(report.toText(), send.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals(report.subject(), send.getStringExtra(Intent.EXTRA_SUBJECT))
        shadowOf(app.packageManager).removeResolveInfosForIntent(Intent(Intent.ACTION_SEND).setType("text/plain"), "org.example.messenger")
        driver.tap("Поделиться отчётом")
        assertEquals("Не нашлось приложения для отправки", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun copyPutsTheReportOnTheClipboard() {
        check()
        driver.tap("Скопировать текст отчёта")
        assertEquals("Отчёт скопирован", ShadowToast.getTextOfLatestToast())
        assertTrue(driver.events().contains("clipboard: " + ResultStore.last!!.toText()))
    }

    @Test
    fun lastReportOpensWithoutANewCheck() {
        check()
        val verdict = texts().first()
        driver.back()
        driver.tap("Последний отчёт")
        assertEquals(verdict, texts().first())
        assertTrue("[Все подробности]" in texts())
    }

    @Test
    fun aboutTellsWhatTheAppDoes() {
        start()
        driver.tap("О приложении")
        for (line in listOf("Что оно делает", "Что с данными", "Чего оно не умеет", "[Проверить обновления]")) {
            assertTrue(line, line in texts())
        }
    }

    @Test
    fun updateIsFoundDownloadedAndHandedToTheInstaller() {
        start()
        driver.tap("О приложении")
        driver.tap("Проверить обновления")
        driver.back()
        assertTrue("Есть новая версия 1.0.6" in texts())
        driver.tap("Скачать")
        assertTrue("Файл скачан — можно устанавливать" in texts())
        driver.tap("Установить")
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("content://ru.zalranex.app.files/updates/update.apk", install.data.toString())
        assertEquals("application/vnd.android.package-archive", install.type)
    }

    @Test
    fun backReturnsOneScreenDownToHome() {
        start()
        driver.tap("О приложении")
        driver.back()
        assertTrue("[Начать проверку]" in texts())
        driver.back()
        assertTrue(driver.activity.isFinishing)
    }
}
