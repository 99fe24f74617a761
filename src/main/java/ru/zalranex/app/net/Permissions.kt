/*
 * Reports whether neighbour Wi-Fi scanning can go ahead by checking the fine-location grant, the
 * nearby-Wi-Fi grant on API 33 and up, and whether system location is switched on. canSeeNeighbors
 * combines only the location grant and the location switch, while missing lists the permissions
 * still to request. Nothing is cached, so each call reads the current state.
 */
package ru.zalranex.app.net

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import androidx.core.content.ContextCompat

/**
 * Хелпер разрешений/состояния для сканирования соседних сетей.
 */
object Permissions {

    fun locationGranted(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    /** NEARBY_WIFI_DEVICES существует только с API 33. */
    fun nearbyGranted(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.NEARBY_WIFI_DEVICES) ==
            PackageManager.PERMISSION_GRANTED

    /** Системные Location-сервисы включены (нужны для видимости SSID/скана). */
    fun locationEnabled(context: Context): Boolean {
        // The as? cast yields false, not an exception, when the service is absent or of another
        // type.
        val lm = context.applicationContext.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
            ?: return false
        // Any exception from the query counts as location being off.
        return runCatching { lm.isLocationEnabled }.getOrDefault(false)
    }

    /** Можно ли видеть соседские сети локально. */
    fun canSeeNeighbors(context: Context): Boolean = locationGranted(context) && locationEnabled(context)

    /** Разрешения, которые всё ещё нужно запросить. */
    fun missing(context: Context): List<String> = buildList {
        if (!locationGranted(context)) add(Manifest.permission.ACCESS_FINE_LOCATION)
        // Below API 33 nearbyGranted already returns true, so there the list holds at most the
        // location permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !nearbyGranted(context)) {
            add(Manifest.permission.NEARBY_WIFI_DEVICES)
        }
    }
}
