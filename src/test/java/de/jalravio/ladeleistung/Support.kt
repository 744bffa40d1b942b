package de.jalravio.ladeleistung

import android.content.Context
import android.content.Intent
import android.os.BatteryManager
import androidx.test.core.app.ApplicationProvider
import org.junit.rules.TestWatcher
import org.junit.runner.Description
import org.robolectric.Shadows.shadowOf

val app: Context get() = ApplicationProvider.getApplicationContext()

/** Robolectric keeps static state between tests: every test starts with fresh app singletons. */
class Fresh : TestWatcher() {
    override fun starting(d: Description) {
        set(Prefs::class.java, "inst", null)
        set(History::class.java, "loaded", false)
        set(History::class.java, "current", null)
        (get(History::class.java, "sessions") as MutableList<*>).clear()
        set(Update::class.java, "loaded", false)
        Update.showDialog = false
        AppState.autoLaunched.value = false
        AppState.standbySince.longValue = 0L
    }

    private fun field(c: Class<*>, name: String) = c.getDeclaredField(name).apply { isAccessible = true }
    private fun get(c: Class<*>, name: String) = field(c, name).get(null)
    private fun set(c: Class<*>, name: String, v: Any?) = field(c, name).set(null, v)
}

/** The device's battery: the sticky ACTION_BATTERY_CHANGED and BatteryManager's current (µA). */
fun battery(plugged: Int = BatteryManager.BATTERY_PLUGGED_AC, level: Int = 50, mv: Int = 4000, ua: Int = 1_500_000, temp: Int = 300) {
    app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
        .putExtra(BatteryManager.EXTRA_PLUGGED, plugged).putExtra(BatteryManager.EXTRA_LEVEL, level)
        .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_VOLTAGE, mv)
        .putExtra(BatteryManager.EXTRA_TEMPERATURE, temp)
        .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING))
    shadowOf(app.getSystemService(BatteryManager::class.java)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW, ua)
}
