/*
 * Sets up settings storage, then starts WiFi monitoring, each time the application process starts.
 */
package ru.zalranex.app

import android.app.Application
import ru.zalranex.app.net.WifiMonitor

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        Prefs.init(this)
        WifiMonitor.start(this)
    }
}
