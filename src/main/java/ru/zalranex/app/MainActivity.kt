package ru.zalranex.app

import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import ru.zalranex.app.net.Permissions
import ru.zalranex.app.net.WifiMonitor
import ru.zalranex.app.ui.WifiCheckTheme
import ru.zalranex.app.update.UpdateProgress
import ru.zalranex.app.update.UpdateStage
import ru.zalranex.app.update.Updater

class MainActivity : ComponentActivity() {

    private var resumeTick by mutableIntStateOf(0)
    private var latest by mutableStateOf<Updater.Latest?>(null)
    private var updateProgress by mutableStateOf(UpdateProgress())

    private val askLocation =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { resumeTick++ }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            WifiCheckTheme {
                WifiCheckApp(
                    resumeTick = resumeTick,
                    onRequestLocation = ::requestLocation,
                    onOpenLocationSettings = {
                        startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                    },
                    update = latest,
                    updateProgress = updateProgress,
                    onInstallUpdate = ::installUpdate,
                    onCheckUpdates = ::checkUpdates,
                )
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Permission and location state may have changed while the app was in the background.
        resumeTick++
        WifiMonitor.refresh(this)
    }

    private fun requestLocation() {
        val missing = Permissions.missing(this)
        if (missing.isNotEmpty()) askLocation.launch(missing.toTypedArray())
    }

    private fun checkUpdates() {
        if (!BuildConfig.HAS_UPDATER || updateProgress.stage != UpdateStage.IDLE) return
        updateProgress = UpdateProgress(UpdateStage.CHECKING)
        lifecycleScope.launch {
            val found = runCatching { Updater.check() }
            updateProgress = UpdateProgress()
            latest = found.getOrNull()
            val message = when {
                found.isFailure -> "Не удалось проверить обновления"
                latest == null -> "Установлена последняя версия"
                else -> "Есть новая версия ${latest?.versionName}"
            }
            Toast.makeText(this@MainActivity, message, Toast.LENGTH_SHORT).show()
        }
    }

    private fun installUpdate(update: Updater.Latest) {
        when (updateProgress.stage) {
            UpdateStage.READY -> Updater.install(this)
            UpdateStage.IDLE -> lifecycleScope.launch {
                runCatching { Updater.download(this@MainActivity, update).collect { updateProgress = it } }
                    .onFailure {
                        updateProgress = UpdateProgress()
                        Toast.makeText(this@MainActivity, "Не удалось скачать обновление", Toast.LENGTH_LONG).show()
                    }
            }
            else -> Unit
        }
    }
}
