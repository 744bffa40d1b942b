/*
 * Tests the rules kept in the Prefs singleton: how the gauge scale is chosen, when a manual pause
 * ends, how standby brightness is clamped and switched at night, and when the level alarm is
 * posted. Readings are built with 1000 mV, so the current in amperes equals the power in watts,
 * and the expected scales can be read straight from the arguments. The night test fakes the local
 * hour by replacing the default time zone. The alarm test goes through History.sample, and the
 * notifications are checked on the shadow NotificationManager.
 */
package de.jalravio.ladeleistung

import android.app.NotificationManager
import android.content.Context
import android.os.BatteryManager
import java.util.Calendar
import java.util.SimpleTimeZone
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PrefsRulesTest {
    @get:Rule val fresh = Fresh()
    /**
     * Read anew on each use, so after the singleton field is cleared the next access builds Prefs
     * from the stored values.
     */
    private val prefs get() = Prefs.get(app)
    /**
     * plugged = 1 is BATTERY_PLUGGED_AC. At 1 V the power equals currentA, so charging(50, 12f) is
     * 12 W.
     */
    private fun charging(pct: Int, watts: Float = 0f) = Reading(plugged = 1, voltageMv = 1000, currentA = watts, levelPct = pct)

    @Test
    fun scaleForTakesTheFixedMaximumOrTheNextAutoStep() {
        // With automatic scaling off, cable charging is expected to use a fixed 50 W and wireless
        // charging 20 W.
        assertEquals(50f, prefs.scaleFor(charging(50), 0f))
        assertEquals(20f, prefs.scaleFor(Reading(plugged = BatteryManager.BATTERY_PLUGGED_WIRELESS), 0f))
        prefs.autoScale = true
        assertEquals(25f, prefs.scaleFor(charging(50, 12f), 18f))   // 18 W peak + 20 % = 21.6
        // 20 W now, plus the same 20 % margin, gives 24 W, so the next step is again 25.
        assertEquals(25f, prefs.scaleFor(charging(50, 20f), 0f))    // 24 W now
        // A 150 W peak is expected to give a scale of 120.
        assertEquals(120f, prefs.scaleFor(charging(50), 150f))
    }

    @Test
    fun checkPauseEndsOnUnplugLevelDropOrAfter12Hours() {
        // The pause remembers level 50. Level 55 keeps it, and 49, below the remembered level,
        // ends it.
        prefs.pause(50)
        prefs.checkPause(charging(55))
        assertTrue(prefs.paused)
        prefs.checkPause(charging(49))
        assertFalse(prefs.paused)
        prefs.pause(50)
        // A Reading with the default plug state, as used elsewhere for a charger taken off, ends
        // the pause even at a higher level.
        prefs.checkPause(Reading(levelPct = 60))
        assertFalse(prefs.paused)
        // Writes a pause that started 12 h and 1 s ago straight into storage. Clearing inst then
        // makes Prefs load it as after a restart.
        app.getSharedPreferences("charge_monitor", Context.MODE_PRIVATE).edit()
            .putLong("pausedAt", System.currentTimeMillis() - 12 * 3600_000L - 1000).putInt("pausedLevel", 50).commit()
        setStatic(Prefs::class.java, "inst", null)
        assertTrue(prefs.paused)
        // Level 60 would keep a fresh pause, so only its age can end it here.
        prefs.checkPause(charging(60))
        assertFalse(prefs.paused)
    }

    /**
     * Sets the default zone's offset to (h − current UTC hour) hours, so the local hour becomes h.
     * For example, at 14 UTC, h = 22 gives +8 h and h = 5 gives −9 h. The old zone is restored in
     * finally so later code is not shifted.
     */
    private fun atHour(h: Int, check: () -> Unit) {
        val old = TimeZone.getDefault()
        val utc = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY)
        TimeZone.setDefault(SimpleTimeZone((h - utc) * 3600_000, "test"))
        try { check() } finally { TimeZone.setDefault(old) }
    }

    @Test
    fun standbyBrightnessIsClampedAndTakesTheNightValueFrom22To6() {
        prefs.nightMode = false
        // Percent values become fractions with clamping: 0 is raised to 0.01 and 150 is cut to 1.
        prefs.standbyBrightness = 0
        assertEquals(0.01f, prefs.effectiveStandbyBrightness())
        prefs.standbyBrightness = 150
        assertEquals(1f, prefs.effectiveStandbyBrightness())
        prefs.nightMode = true
        prefs.nightBrightness = 3
        // 22:00 and 05:xx fall in the night window and use nightBrightness 3 → 0.03. 06:xx is
        // outside it and goes back to the clamped standby value of 1.
        atHour(22) { assertEquals(0.03f, prefs.effectiveStandbyBrightness()) }
        atHour(5) { assertEquals(0.03f, prefs.effectiveStandbyBrightness()) }
        atHour(6) { assertEquals(1f, prefs.effectiveStandbyBrightness()) }
    }

    @Test
    fun alarmIsPostedOnceWhenTheSessionCrossesTheLevel() {
        val manager = app.getSystemService(NotificationManager::class.java)
        val nm = shadowOf(manager)
        prefs.alarmOn = true
        prefs.alarmLevel = 80
        // Three readings of one session at 78, 80 and 81 %. Only the step that reaches 80 posts,
        // so exactly one notification is expected.
        listOf(78, 80, 81).forEachIndexed { i, pct -> History.sample(app, charging(pct), 1_000_000L + i * 30_000) }
        assertEquals(1, nm.allNotifications.size)
        assertEquals("Ladestand 80 % erreicht", nm.allNotifications[0].extras.getString("android.title"))
        manager.cancelAll()
        // The default Reading ends the session, so the next readings start a new one.
        History.sample(app, Reading(), 2_000_000L)
        listOf(85, 86).forEachIndexed { i, pct -> History.sample(app, charging(pct), 3_000_000L + i * 30_000) }
        assertEquals(0, nm.allNotifications.size)   // started at 85 %: no alarm
    }
}
