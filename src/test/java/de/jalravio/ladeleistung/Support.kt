/*
 * Holds the shared test helpers. It provides the application context, a rule that resets the app's
 * static singletons before each test and drains the main looper after it, reflection helpers for
 * private static fields, a way to set the device battery, and the steps the user takes on screen.
 * The tests' rules run Fresh first, and then call battery(), accept() and open() in that order to
 * reach a screen with readings. reloadHistory and startDream stand in for an app restart and for
 * the system starting the screensaver.
 */
package de.jalravio.ladeleistung

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.BatteryManager
import android.os.Looper
import android.service.dreams.DreamService
import androidx.compose.runtime.MutableState
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import org.junit.rules.TestWatcher
import org.junit.runner.Description
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * A getter rather than a stored value, so each use fetches the context of the test that is
 * running.
 */
val app: Context get() = ApplicationProvider.getApplicationContext()

/** Robolectric keeps static state between tests: every test starts with fresh app singletons. */
class Fresh : TestWatcher() {
    override fun starting(d: Description) {
        // Clearing inst makes the next Prefs.get read the stored preferences again.
        setStatic(Prefs::class.java, "inst", null)
        reloadHistory()
        setStatic(Update::class.java, "loaded", false)
        // a check cancelled with the previous test's screen leaves busy set
        @Suppress("UNCHECKED_CAST")
        val busy = getStatic(Update::class.java, "busy\$delegate") as MutableState<Boolean>
        busy.value = false
        Update.showDialog = false
        // AppState's Compose states are reset by value, so the objects already held by any code
        // stay the same.
        AppState.autoLaunched.value = false
        AppState.standbySince.longValue = 0L
    }

    // Compose's apply notifications for state written outside a composition wait on the main looper,
    // which outlives the test in this JVM: run them now, or the next test never gets idle.
    override fun finished(d: Description) = shadowOf(Looper.getMainLooper()).idle()
}

/** History reads its files again at its next call, as after a restart of the app. */
fun reloadHistory() {
    // History's static state is reset field by field. The sessions list is emptied in place, so
    // the same list object stays in use.
    setStatic(History::class.java, "loaded", false)
    setStatic(History::class.java, "current", null)
    setStatic(History::class.java, "lastSample", 0L)
    setStatic(History::class.java, "lastSave", 0L)
    (getStatic(History::class.java, "sessions") as MutableList<*>).clear()
}

/**
 * getDeclaredField finds only fields declared on exactly that class, and isAccessible opens
 * private ones. A wrong name throws NoSuchFieldException.
 */
private fun field(c: Class<*>, name: String) = c.getDeclaredField(name).apply { isAccessible = true }
fun getStatic(c: Class<*>, name: String): Any? = field(c, name).get(null)
fun setStatic(c: Class<*>, name: String, v: Any?) = field(c, name).set(null, v)

/** The device's battery: the sticky ACTION_BATTERY_CHANGED and BatteryManager's current (µA). */
fun battery(plugged: Int = BatteryManager.BATTERY_PLUGGED_AC, level: Int = 50, mv: Int = 4000, ua: Int = 1_500_000, temp: Int = 300) {
    // Sends the sticky ACTION_BATTERY_CHANGED intent. With a scale of 100 the level is the
    // percentage, the temperature is in tenths of a degree, and the status is always charging,
    // even when plugged is 0.
    app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
        .putExtra(BatteryManager.EXTRA_PLUGGED, plugged).putExtra(BatteryManager.EXTRA_LEVEL, level)
        .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_VOLTAGE, mv)
        .putExtra(BatteryManager.EXTRA_TEMPERATURE, temp)
        .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING))
    // The current in µA is set separately as BatteryManager's CURRENT_NOW property, which the app
    // reads apart from the broadcast.
    shadowOf(app.getSystemService(BatteryManager::class.java)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW, ua)
}

/** Accepts the disclaimer on the screen, as the user does, and lets the first readings come in. */
fun ComposeTestRule.accept() {
    onNodeWithText("Verstanden").performClick()
    mainClock.advanceTimeBy(2_000)
}

/** Opens a screen from the main screen's buttons. */
fun ComposeTestRule.open(button: String) {
    onNodeWithText(button).performScrollTo().performClick()
    mainClock.advanceTimeBy(1_000)
}

/** The system's part of the screensaver: the dream gets a window (an activity's here) and starts. */
fun startDream(): StandbyDream {
    // The dream is created by Robolectric. Its private mWindow field is then set by reflection to
    // the window of a set-up Activity, since the system would otherwise provide it.
    val dream = Robolectric.buildService(StandbyDream::class.java).create().get()
    val window = Robolectric.buildActivity(Activity::class.java).setup().get().window
    DreamService::class.java.getDeclaredField("mWindow").apply { isAccessible = true }.set(dream, window)
    // Attaching comes before onDreamingStarted, in the same order the system uses.
    dream.onAttachedToWindow()
    dream.onDreamingStarted()
    return dream
}
