/*
 * Root composable that shows one screen at a time from a navigation stack and wires each screen to
 * consent, location checks, the measurement session, the stored report and update callbacks. The
 * first screen is onboarding until consent is accepted, then home. Starting a measurement pushes
 * the measuring screen, whose session events update progress, save the report and open the result,
 * or show the failure reason and return home. The result and details screens need a report and
 * fall back to home without one.
 */
package ru.zalranex.app

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.zalranex.app.net.MeasurementSession
import ru.zalranex.app.net.Permissions
import ru.zalranex.app.net.SessionEvent
import ru.zalranex.app.net.WifiMonitor
import ru.zalranex.app.report.Report
import ru.zalranex.app.report.ReportShare
import ru.zalranex.app.report.ResultStore
import ru.zalranex.app.safety.Consent
import ru.zalranex.app.ui.AboutScreen
import ru.zalranex.app.ui.DetailsScreen
import ru.zalranex.app.ui.HomeScreen
import ru.zalranex.app.ui.MeasuringScreen
import ru.zalranex.app.ui.OnboardingScreen
import ru.zalranex.app.ui.ResultScreen
import ru.zalranex.app.ui.Screen
import ru.zalranex.app.ui.rememberNavStack
import ru.zalranex.app.update.UpdateProgress
import ru.zalranex.app.update.Updater

@Composable
fun WifiCheckApp(
    resumeTick: Int,
    onRequestLocation: () -> Unit,
    onOpenLocationSettings: () -> Unit,
    update: Updater.Latest?,
    updateProgress: UpdateProgress,
    onInstallUpdate: (Updater.Latest) -> Unit,
    onCheckUpdates: () -> Unit,
) {
    val context = LocalContext.current
    val link by WifiMonitor.link.collectAsStateWithLifecycle()

    // The start screen depends on the consent flag.
    val nav = rememberNavStack(if (Consent.accepted) Screen.Home else Screen.Onboarding)
    // Holds the latest progress event. It is cleared before each new measurement so the measuring
    // screen does not show the previous run's values.
    var progress by remember { mutableStateOf<SessionEvent.Progress?>(null) }
    // Seeded from the stored report, so the home and result screens can show the last report
    // without measuring again.
    var result by remember { mutableStateOf(ResultStore.last) }

    // Пересчитывается при каждом новом значении resumeTick.
    val locationGranted = remember(resumeTick) { Permissions.locationGranted(context) }
    val locationEnabled = remember(resumeTick) { Permissions.locationEnabled(context) }

    when (nav.current) {
        Screen.Onboarding -> OnboardingScreen(onAccept = {
            Consent.accept()
            onRequestLocation()
            nav.reset(Screen.Home)
        })

        Screen.Home -> HomeScreen(
            link = link,
            locationGranted = locationGranted,
            locationEnabled = locationEnabled,
            onRequestLocation = onRequestLocation,
            onOpenLocationSettings = onOpenLocationSettings,
            onStart = { progress = null; nav.push(Screen.Measuring) },
            report = result,
            onOpenLast = { nav.push(Screen.Result) },
            onOpenAbout = { nav.push(Screen.About) },
            latest = update,
            updateProgress = updateProgress,
            onInstallUpdate = onInstallUpdate,
        )

        Screen.Measuring -> {
            // The Unit key starts the session once while the measuring screen is composed. Leaving
            // that screen, for example via cancel, removes the effect from composition and cancels
            // the collection.
            LaunchedEffect(Unit) {
                MeasurementSession(context).run().collect { ev ->
                    when (ev) {
                        is SessionEvent.Progress -> progress = ev
                        is SessionEvent.Done -> {
                            // The report is written to the store and to local state before
                            // navigating, so the result screen reads the new report.
                            ResultStore.last = ev.report
                            result = ev.report
                            // Reset then push leaves the stack as Home, Result, so going back from
                            // the result lands on home rather than on measuring.
                            nav.reset(Screen.Home)
                            nav.push(Screen.Result)
                        }
                        is SessionEvent.Failed -> {
                            Toast.makeText(context, ev.reason, Toast.LENGTH_LONG).show()
                            nav.reset(Screen.Home)
                        }
                    }
                }
            }
            MeasuringScreen(progress = progress, onCancel = { nav.reset(Screen.Home) })
        }

        Screen.Result -> {
            val r = result
            // With no report, this branch navigates home instead of drawing an empty result
            // screen.
            if (r == null) nav.reset(Screen.Home) else ResultScreen(
                report = r,
                onDetails = { nav.push(Screen.Details) },
                onShare = { share(context, r) },
                onCopy = {
                    Toast.makeText(
                        context,
                        if (ReportShare.copy(context, r)) "Отчёт скопирован" else "Не удалось скопировать",
                        Toast.LENGTH_SHORT
                    ).show()
                },
                onRepeat = {
                    progress = null
                    nav.reset(Screen.Home)
                    nav.push(Screen.Measuring)
                },
            )
        }

        Screen.Details -> {
            val r = result
            if (r == null) nav.reset(Screen.Home)
            else DetailsScreen(report = r, onShare = { share(context, r) })
        }

        Screen.About -> AboutScreen(
            onCheckUpdates = onCheckUpdates,
            updateStage = updateProgress.stage,
        )
    }
}

/**
 * A false return from ReportShare.share is reported to the user as a long toast.
 */
private fun share(context: Context, report: Report) {
    if (!ReportShare.share(context, report)) {
        Toast.makeText(context, "Не нашлось приложения для отправки", Toast.LENGTH_LONG).show()
    }
}
