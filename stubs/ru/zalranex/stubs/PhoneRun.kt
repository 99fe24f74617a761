// Stand-in, not app code: the README's start command. It runs the real App and MainActivity in
// Robolectric, on the phone's input (-Dphone=…, stubs/phone.properties by default) and the app's
// server stand-in (serving -Dupdates=…, stubs/updates by default), makes the steps given in -Dsteps
// (see stubs/start, separated by ";"), and prints what the screen shows after each.
package ru.zalranex.stubs

import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PhoneRun {

    @Test
    fun run() {
        println("[server] ${AppServer.pointAppAtLocal(File(System.getProperty("updates") ?: AppServer.UPDATES.path))}")
        val app = RuntimeEnvironment.getApplication()
        val phone = Phone.from(File(System.getProperty("phone") ?: Phone.DEFAULT.path)).also { it.apply(app) }
        val shots = System.getProperty("screenshots")?.let(::File)
        val driver = AppDriver()
        val steps = System.getProperty("steps").orEmpty().split(';').map { it.trim() }.filter { it.isNotEmpty() }
        driver.launch()
        show(driver, "launch", shots, 0)
        steps.forEachIndexed { i, step ->
            when (step) {
                "back" -> driver.back()
                "relaunch" -> driver.relaunch()
                "allow" -> if (!driver.allow()) println("!! no permission request to answer")
                "location on" -> driver.locationOn()
                "wifi off" -> {
                    phone.disconnect(app)
                    driver.settle()
                }
                "wifi on" -> if (phone.reconnect(app)) driver.settle() else println("!! Wi-Fi was not turned off")
                else -> {
                    val label = step.removePrefix("now:")
                    if (!driver.tap(label, wait = !step.startsWith("now:"))) println("!! no button «$label» on this screen")
                }
            }
            show(driver, step, shots, i + 1)
        }
    }

    private fun show(driver: AppDriver, step: String, shots: File?, n: Int) {
        println("\n=== $step ===")
        if (driver.activity.isFinishing) println("(the app is closed)") else driver.texts().forEach { println(it) }
        driver.events().forEach { println("-- $it") }
        shots?.let { driver.screenshot(File(it, "%02d.png".format(n))).also { _ -> println("-- screenshot: $it/%02d.png".format(n)) } }
    }
}
