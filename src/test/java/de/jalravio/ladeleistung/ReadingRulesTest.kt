/*
 * Covers how readings are made and interpreted. BatteryReader turns the device's values into a
 * Reading, with the current scaled by UnitMode. RemainEstimator turns a series of readings into a
 * time until full. remainText and fmtDuration turn that time into the German text on screen. The
 * device values come from battery() plus the shadow BatteryManager, and the estimator gets
 * explicit millisecond timestamps, so every expected value can be traced from the arguments.
 */
package de.jalravio.ladeleistung

import android.os.BatteryManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReadingRulesTest {
    @get:Rule val fresh = Fresh()

    @Test
    fun batteryReaderReadsTheDeviceAndConvertsTheCurrentByUnit() {
        // The USB plug is 2 in the expected Reading. The temperature 287 in tenths becomes 28.7
        // °C, and 1_500_000 µA becomes 1.5 A, with the raw value kept in the fifth field.
        battery(plugged = BatteryManager.BATTERY_PLUGGED_USB, level = 42, mv = 5000, ua = 1_500_000, temp = 287)
        val bm = shadowOf(app.getSystemService(BatteryManager::class.java))
        bm.setIntProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER, 2_000_000)
        bm.setChargeTimeRemaining(600_000)
        val reader = BatteryReader(app)
        val r = reader.read(UnitMode.AUTO)
        assertEquals(Reading(2, 2, 5000, 1.5f, 1_500_000, 42, 28.7f, true, 600_000, 2_000_000), r)
        // MICRO divides the raw value by a million, while MILLI treats 1_500_000 as mA and gives
        // 1500 A. With 1500 as the raw value, AUTO reads it as mA and gives 1.5 A.
        assertEquals(1.5f, reader.read(UnitMode.MICRO).currentA)
        assertEquals(1500f, reader.read(UnitMode.MILLI).currentA)
        battery(ua = 1500)
        assertEquals(1.5f, reader.read(UnitMode.AUTO).currentA)
        assertEquals(1.5f, reader.read(UnitMode.MILLI).currentA)
        battery(ua = Int.MIN_VALUE)
        // An unsupported current gives supported = false and 0 W.
        reader.read(UnitMode.AUTO).let { assertFalse(it.supported); assertEquals(0f, it.watts) }
    }

    /**
     * uah = -1 stands for a reading without a charge counter, so the estimator has to fall back to
     * the percent rate.
     */
    private fun at(pct: Int, uah: Int = -1) = Reading(plugged = 1, levelPct = pct, chargeUah = uah)

    @Test
    fun remainEstimatorUsesTheCounterThenThePercentRateElseUnknown() {
        val counter = RemainEstimator()
        assertEquals(-1L, counter.add(at(40, 2_000_000), 0))
        assertEquals(-1L, counter.add(at(45, 2_250_000), 60_000))           // under 2 min of samples
        // In 2 min the counter rose by 500_000 µAh, which is 0.25 Ah a minute, so 2.5 Ah take 10
        // min = 600_000 ms.
        assertEquals(600_000L, counter.add(at(50, 2_500_000), 120_000))    // 2.5 Ah left at 0.5 Ah / 2 min
        // At 100 % nothing is left to estimate, even though the counter is still rising.
        assertEquals(-1L, counter.add(at(100, 2_600_000), 130_000))        // full

        val percent = RemainEstimator()
        percent.add(at(50), 0)
        assertEquals(2_880_000L, percent.add(at(52), 120_000))             // 48 % at 1 % a minute
        val flat = RemainEstimator()
        flat.add(at(50), 0)
        // Two minutes of samples with no change in level give no rate, so the time stays unknown.
        assertEquals(-1L, flat.add(at(50), 120_000))
    }

    @Test
    fun remainTextAndDurations() {
        val live = LiveState()
        // A fresh LiveState has no reading, so there is no text at all.
        assertNull(remainText(live))
        live.reading = at(100)
        assertEquals("Voll geladen", remainText(live))
        live.reading = at(60)
        assertEquals("Restladezeit wird berechnet …", remainText(live))
        live.remainMs = 3_600_000
        // The clock time depends on the current time, so only its HH:mm shape is matched. Without
        // remainFromSystem the text carries "ca." and "(geschätzt)".
        assertTrue(remainText(live)!!.matches(Regex("Voll in ca\\. 1 h 0 min · \\d\\d:\\d\\d Uhr \\(geschätzt\\)")))
        live.remainFromSystem = true
        assertTrue(remainText(live)!!.matches(Regex("Voll in 1 h 0 min · \\d\\d:\\d\\d Uhr")))
        assertEquals("< 1 min", fmtDuration(0))
        // 60_001 ms is just over a minute and is shown as 2 min. 8_100_000 ms is 135 min, shown as
        // 2 h 15 min.
        assertEquals("2 min", fmtDuration(60_001))
        assertEquals("2 h 15 min", fmtDuration(8_100_000))
    }
}
