/*
 * Runs the app on Robolectric as a scriptable host for trying it by hand. System properties set
 * the starting battery, the replayed past sessions, an optional update server and the orientation,
 * and all of these are applied before MainActivity is launched. After launch and after every -Dtap
 * step, host() plays the system's part: it creates and destroys the services the app asked for,
 * and hands intents for MainActivity back to the running instance. Then the texts of every
 * semantics root are printed along with the automatic's Prefs flags. The final screen, or the
 * dream's window if one was started, is copied into a PNG.
 */
package de.jalravio.ladeleistung

import android.app.Service
import android.content.Intent
import android.graphics.Bitmap
import android.os.BatteryManager
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import android.view.Window
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.platform.app.InstrumentationRegistry
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.android.controller.ServiceController

/**
 * The README's start: Robolectric is the Android host. Launches MainActivity as the launcher does,
 * with the battery given on the command line, lets the main looper run so that readings come in,
 * then takes the steps of -Dtap one by one and prints the texts on screen after each; the last screen
 * is saved as target/start.png. Host events only, no app logic:
 *   -Dbattery=SOURCE,LEVEL%,mV,mA,°C   SOURCE: ac, usb, qi, dock or none (default ac,60,4200,2000,31)
 *   -Dtap="Verstanden;Einstellungen;…" a text taps that node (TEXT#N: the N-th from the top of several
 *       equal texts, 1-based, e.g. Entfernen#2); +power plugs in (ACTION_POWER_CONNECTED),
 *       +broadcast:ACTION and +shortcut:ACTION send the automatic's controls, +battery:SPEC changes the
 *       battery, +wait:SECONDS waits, +back presses back, +dream starts the screensaver (shown on top)
 *   -Dsessions="SOURCE,FROM%,TO%,mV,mA,°C,MINUTES;…" past charging sessions, replayed as readings
 *   -Dupdates=stubs/site  serves the update check from that folder (stubs/UpdateServer.kt)
 *   -Dland=true           landscape
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h800dp-xhdpi")
class Start {
    /**
     * An empty rule attaches to whatever activity ActivityScenario launches, so the launch intent
     * can be built here.
     */
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * The spec is SOURCE,LEVEL,mV,mA,°C. For example, ac,60,4200,2000,31 gives AC, 60 %, 4200 mV,
     * 2_000_000 µA and 310 tenths of a degree.
     */
    private fun setBattery(spec: String) {
        val p = spec.split(',').map { it.trim() }
        battery(source(p[0]), p[1].toInt(), p[2].toInt(), p[3].toInt() * 1000, (p[4].toFloat() * 10).toInt())
    }

    /**
     * Any other word, including none, gives 0, which is no charger.
     */
    private fun source(s: String) = when (s) {
        "ac" -> BatteryManager.BATTERY_PLUGGED_AC
        "usb" -> BatteryManager.BATTERY_PLUGGED_USB
        "qi" -> BatteryManager.BATTERY_PLUGGED_WIRELESS
        "dock" -> BatteryManager.BATTERY_PLUGGED_DOCK
        else -> 0
    }

    /** Past sessions: one reading every 30 s, back to back with 10 minutes between, ending an hour ago. */
    private fun replaySessions(specs: List<List<String>>) {
        // Fields are SOURCE,FROM,TO,mV,mA,°C,MINUTES. The start lies an hour plus every session's
        // minutes and 10 minutes back. For example, sessions of 30 and 20 min start at now − 60 −
        // 70 = now − 130 min.
        var t = System.currentTimeMillis() - 3_600_000 - specs.sumOf { it[6].toLong() + 10 } * 60_000
        for (p in specs) {
            val steps = p[6].toInt() * 2
            for (i in 0..steps) {
                // The level is interpolated with integer division, as in a live session. The mA
                // value becomes amperes in the Reading.
                val level = p[1].toInt() + (p[2].toInt() - p[1].toInt()) * i / steps
                History.sample(app, Reading(source(p[0]), 2, p[3].toInt(), p[4].toInt() / 1000f, 0, level, p[5].toFloat()), t + i * 30_000L)
            }
            t += steps * 30_000L
            // The unplug reading carries the same time as the last charging reading. Each session
            // is followed by 10 minutes, so after the last one t comes back to an hour ago.
            History.sample(app, Reading(), t)
            t += 10 * 60_000
        }
    }

    /**
     * Advances the Compose main clock, which also runs the app's timed loops.
     */
    private fun run(seconds: Double) = rule.mainClock.advanceTimeBy((seconds * 1000).toLong())

    /**
     * Walks the unmerged tree of every root, so dialogs and popups are included, and collects
     * texts depth first in tree order.
     */
    private fun texts(): String {
        val out = mutableListOf<String>()
        fun walk(n: SemanticsNode) {
            n.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
            n.children.forEach(::walk)
        }
        rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach(::walk)
        return out.joinToString(" | ")
    }

    @Test
    fun start() {
        // The qualifier is set before launch, so the activity is created in landscape.
        if (System.getProperty("land") == "true") RuntimeEnvironment.setQualifiers("+land")
        setBattery(System.getProperty("battery") ?: "ac,60,4200,2000,31")
        // Sessions are replayed before the launch, so the history screen finds them already
        // recorded.
        System.getProperty("sessions")?.let { s -> replaySessions(s.split(';').map { it.split(',') }) }
        val updates = System.getProperty("updates")?.let { UpdateServer(File(it)) }
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(app, MainActivity::class.java.name)
        ActivityScenario.launch<MainActivity>(launch).use { scenario ->
            run(3.0)
            host(scenario)
            println("== start: ${texts()}")
            for (step in System.getProperty("tap").orEmpty().split(';').filter { it.isNotBlank() }) {
                // Only the prefixed branches use arg. For a step without a colon, it is the whole
                // step.
                val arg = step.substringAfter(':')
                when {
                    step == "+power" -> app.sendBroadcast(Intent(Intent.ACTION_POWER_CONNECTED))
                    // setPackage limits the broadcast to this app, so its receivers for that
                    // action get it.
                    step.startsWith("+broadcast:") -> app.sendBroadcast(Intent(arg).setPackage(app.packageName))
                    step.startsWith("+shortcut:") ->
                        Robolectric.buildActivity(ShortcutActivity::class.java, Intent(arg)).setup()
                    step.startsWith("+battery:") -> setBattery(arg)
                    // Each step is followed by run(1.5), so 1.5 s is taken off here and +wait:10
                    // advances 10 s in all.
                    step.startsWith("+wait:") -> run(arg.toDouble() - 1.5)
                    step == "+back" -> scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
                    // a dream that ends at once (before the disclaimer) leaves nothing on top
                    step == "+dream" -> dreamWindow = startDream().takeUnless { shadowOf(it).isStoppedBySelf }?.window
                    // TEXT#N: the N-th of several equal texts, from the top; a node outside a scrolling page has nothing to scroll
                    else -> (Regex("(.+)#(\\d+)").matchEntire(step)?.let { rule.onAllNodesWithText(it.groupValues[1])[it.groupValues[2].toInt() - 1] }
                        ?: rule.onNodeWithText(step)).apply { runCatching { performScrollTo() } }.performClick()
                }
                // Each step gets 1.5 s of clock time, and then the system's part runs before the
                // texts are printed.
                run(1.5)
                host(scenario)
                println("== $step: ${texts()}")
                println("   automatic: on=${Prefs.get(app).autoStart} autoPaused=${Prefs.get(app).autoPaused} " +
                    "paused=${Prefs.get(app).paused} autoLaunched=${AppState.autoLaunched.value}")
            }
            // The screenshot is taken from the dream's window if a dream stayed up, and otherwise
            // from the activity's.
            scenario.onActivity { screenshot(dreamWindow ?: it.window) }
        }
        updates?.close()
    }

    private var dreamWindow: Window? = null

    /**
     * Keyed by class name, so every service class has at most one running instance, however often
     * it is started.
     */
    private val services = mutableMapOf<String, ServiceController<out Service>>()

    /** The system's part: runs the services that the app starts and stops, and hands on what it opens. */
    private fun host(scenario: ActivityScenario<MainActivity>) {
        // Idling the main looper first lets pending start and stop requests reach the shadow
        // application's queues.
        shadowOf(Looper.getMainLooper()).idle()
        val shadow = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            val i = shadow.nextStartedService ?: break
            val name = i.component!!.className
            // A service already running is not created again. A new one is built with the intent
            // that started it.
            if (name !in services) services[name] = Robolectric.buildService(Class.forName(name).asSubclass(Service::class.java), i).create()
        }
        // Stops are handled after starts, so a service started and stopped within the same step is
        // created and then destroyed. A stop for a service that is not running is ignored.
        while (true) services.remove((shadow.nextStoppedService ?: break).component!!.className)?.destroy()
        while (true) {
            val opened = shadow.nextStartedActivity ?: break
            // Every opened intent is printed with its extras. Only intents for MainActivity are
            // passed on, and others are just reported.
            println("== opened: $opened ${opened.extras?.let { b -> b.keySet().map { "$it=${b.get(it)}" } }.orEmpty()}")
            // an intent for MainActivity goes to the running one (singleTop)
            if (opened.component?.className == MainActivity::class.java.name) scenario.onActivity {
                InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, opened)
            }
        }
    }

    private fun screenshot(window: Window) {
        // The bitmap has the size of the window's decor view. PixelCopy fills it through native
        // graphics, and its result callback is ignored.
        val bitmap = Bitmap.createBitmap(window.decorView.width, window.decorView.height, Bitmap.Config.ARGB_8888)
        PixelCopy.request(window, bitmap, {}, Handler(Looper.getMainLooper()))
        // Idling the main looper lets the copy finish before the bitmap is written.
        shadowOf(Looper.getMainLooper()).idle()
        val out = File("target/start.png")
        // The path is relative to the working folder. PNG is lossless, so the quality value of 100
        // has no effect.
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== screenshot: ${out.absolutePath}")
    }
}
