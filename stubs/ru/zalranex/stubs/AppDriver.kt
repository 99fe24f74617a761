// Stand-in, not app code: the user's hands and eyes on the phone that Robolectric stands in for.
// It starts the real MainActivity, runs Robolectric's clock in step with real time until the screen
// settles, reads the texts on the screen from Compose's semantics, taps buttons by their label,
// presses Back and plays the system's part: the permission dialog and the location settings.
package ru.zalranex.stubs

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.content.pm.PackageManager
import android.graphics.Canvas
import android.location.LocationManager
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.io.File
import java.util.concurrent.TimeUnit
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import ru.zalranex.app.MainActivity

class AppDriver {
    lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()
    private var toasts = 0
    private var lastRequest: ShadowActivity.PermissionsRequest? = null
    private var answered: ShadowActivity.PermissionsRequest? = null
    private var lastClip: CharSequence? = null

    fun launch() {
        // Frames come as [run] moves the clock, one per vsync, so an endless animation (an
        // indeterminate progress bar) can't hold the main looper's idle forever.
        ShadowChoreographer.setPaused(true)
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        settle()
    }

    /** Closes the activity and starts it again; what the app stored stays. */
    fun relaunch() {
        close()
        launch()
    }

    /**
     * Closes the activity and lets the main thread finish what it had queued, so that nothing
     * scheduled on it is lost when Robolectric resets the looper for the next test.
     */
    fun close() {
        if (!activity.isDestroyed) controller.pause().stop().destroy()
        run(300)
    }

    /** Runs the app's clock, 1:1 with real time, until nothing is in progress on the screen. */
    fun settle(maxMs: Long = 60_000) {
        var ran = 0L
        var stable = 0L
        var before = texts()
        while (ran < maxMs) {
            run(STEP_MS)
            ran += STEP_MS
            val now = texts()
            stable = if (now == before && !busy()) stable + STEP_MS else 0
            before = now
            if (stable >= 1_000) return
        }
    }

    /** Advances the clock by [ms] in real time, so work on other threads keeps pace. */
    fun run(ms: Long) {
        val start = System.nanoTime()
        var ran = 0L
        while (ran < ms) {
            Thread.sleep(10)
            val now = minOf(ms, (System.nanoTime() - start) / 1_000_000)
            ShadowLooper.idleMainLooper(now - ran, TimeUnit.MILLISECONDS)
            ran = now
        }
    }

    private fun roots(): List<ViewRootForTest> {
        val out = mutableListOf<ViewRootForTest>()
        fun walk(v: View) {
            if (v is ViewRootForTest) out += v
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        if (!activity.isDestroyed) walk(activity.window.decorView)
        return out
    }

    private fun nodes(merged: Boolean): List<SemanticsNode> {
        val out = mutableListOf<SemanticsNode>()
        fun walk(n: SemanticsNode) {
            out += n
            n.children.forEach(::walk)
        }
        roots().forEach {
            walk(if (merged) it.semanticsOwner.rootSemanticsNode else it.semanticsOwner.unmergedRootSemanticsNode)
        }
        return out
    }

    private fun busy() = nodes(false).any { it.config.getOrNull(SemanticsProperties.ProgressBarRangeInfo) != null }

    /** The texts on the screen, top to bottom; buttons as [label], a disabled one as [label — недоступна]. */
    fun texts(): List<String> = nodes(true).mapNotNull { n ->
        val text = n.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text } ?: return@mapNotNull null
        when {
            n.config.getOrNull(SemanticsActions.OnClick) == null -> text
            n.config.contains(SemanticsProperties.Disabled) -> "[$text — недоступна]"
            else -> "[$text]"
        }
    }

    /** Taps the button whose label is [label]; false where there is none. */
    fun tap(label: String, wait: Boolean = true): Boolean {
        val node = nodes(true).firstOrNull { n ->
            n.config.getOrNull(SemanticsActions.OnClick) != null && !n.config.contains(SemanticsProperties.Disabled) &&
                n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == label } == true
        } ?: return false
        node.config[SemanticsActions.OnClick].action?.invoke()
        if (wait) settle() else run(STEP_MS)
        return true
    }

    fun back() {
        activity.onBackPressedDispatcher.onBackPressed()
        settle()
    }

    /**
     * The system dialog's allow button for the app's last permission request: the permissions are
     * granted and the result goes to the activity, which is paused behind the dialog meanwhile.
     * False where no request is waiting for an answer.
     */
    fun allow(): Boolean {
        val request = shadowOf(activity).lastRequestedPermission ?: return false
        if (request === answered) return false
        answered = request
        val permissions = request.requestedPermissions
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*permissions)
        controller.pause()
        @Suppress("DEPRECATION")
        activity.onRequestPermissionsResult(
            request.requestCode, permissions, IntArray(permissions.size) { PackageManager.PERMISSION_GRANTED },
        )
        controller.resume()
        settle()
        return true
    }

    /** The user turns location on in the system settings and comes back to the app. */
    fun locationOn() {
        val lm = RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(lm).setLocationEnabled(true)
        controller.pause().resume()
        settle()
    }

    /** What the phone showed or did besides the screen since the last call. */
    fun events(): List<String> {
        val out = mutableListOf<String>()
        val shown = ShadowToast.shownToastCount()
        if (shown > toasts) out += "toast: ${ShadowToast.getTextOfLatestToast()}"
        toasts = shown
        val app = RuntimeEnvironment.getApplication()
        while (true) {
            val started = shadowOf(app).nextStartedActivity ?: break
            out += "started: " + describe(started)
        }
        val request = shadowOf(activity).lastRequestedPermission
        if (request != null && request !== lastRequest) out += "permission request: ${request.requestedPermissions.joinToString()}"
        lastRequest = request
        val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip
        val text = clip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.text
        if (text != null && text != lastClip) out += "clipboard: $text"
        lastClip = text
        return out
    }

    private fun describe(intent: Intent): String = buildString {
        append(intent.action)
        intent.data?.let { append(" data=").append(it) }
        intent.type?.let { append(" type=").append(it) }
        intent.extras?.keySet()?.sorted()?.forEach { key ->
            @Suppress("DEPRECATION")
            when (val v = intent.extras?.get(key)) {
                is Intent -> append("\n  $key: ").append(describe(v).replace("\n", "\n  "))
                is CharSequence -> append("\n  $key: ").append(v)
                else -> {}
            }
        }
    }

    /** Writes what the screen shows as a PNG (needs Robolectric's NATIVE graphics). */
    fun screenshot(file: File) {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    companion object {
        const val STEP_MS = 100L
    }
}
