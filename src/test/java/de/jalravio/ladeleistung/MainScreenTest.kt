/*
 * Runs the main screen under Robolectric and checks the disclaimer gate, the live gauge text, the
 * landscape chart at a large power, the notice for a device without a current reading, and pausing
 * and resuming the automatic by hand. Each test sets the battery with battery() before or after
 * launch, then advances the Compose clock so that new readings reach the screen. Numbers are
 * expected in German format, with a decimal comma.
 */
package de.jalravio.ladeleistung

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    @get:Rule(order = 0) val fresh = Fresh()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * 4200 mV at 2_000_000 µA is 4.2 V * 2 A = 8.4 W. It may only show after the disclaimer is
     * accepted, and the acceptance is stored under disclaimer in charge_monitor.
     */
    @Test
    fun disclaimerGatesTheAppThenTheGaugeShowsTheWatts() {
        battery(level = 60, mv = 4200, ua = 2_000_000)
        // Two seconds pass before accepting, so readings would have arrived if the gauge were
        // shown behind the disclaimer.
        rule.mainClock.advanceTimeBy(2_000)
        rule.onNodeWithText("Watt").assertDoesNotExist()
        rule.accept()
        rule.onNodeWithText("8,4").assertIsDisplayed()
        rule.onNodeWithText("Kabel · Netzteil").assertIsDisplayed()
        rule.onNodeWithText("60 %").assertExists()
        rule.onNodeWithText("Das Gerät meldet keinen Ladestrom").assertDoesNotExist()
        assertTrue(app.getSharedPreferences("charge_monitor", Context.MODE_PRIVATE).getBoolean("disclaimer", false))
    }

    @Test
    @Config(qualifiers = "land")
    fun landscapeShowsTheFullChart() {
        // The temperature is given in tenths of a degree, so 312 shows as 31,2 °C.
        battery(level = 60, mv = 4200, ua = 2_000_000, temp = 312)
        rule.accept()
        rule.onNodeWithText("4,20 V  ·  2,00 A  ·  60 %  ·  31,2 °C").assertIsDisplayed()
        rule.onNodeWithText("Einstellungen").assertDoesNotExist()
        // 20 V at 15 A gives 300 W, which the chart is expected to label as 300,0.
        battery(level = 60, mv = 20_000, ua = 15_000_000)
        rule.mainClock.advanceTimeBy(2_000)
        // Draws the whole window once into an off-screen bitmap, so the chart's drawing code runs
        // in the test.
        rule.activity.window.decorView.run { draw(Canvas(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888))) }
        rule.onNodeWithText("300,0").assertIsDisplayed()
    }

    @Test
    fun noCurrentFromTheDeviceShowsANotice() {
        // Int.MIN_VALUE as the current marks the reading as unsupported, which ReadingRulesTest
        // checks on BatteryReader.
        battery(ua = Int.MIN_VALUE)
        rule.accept()
        rule.onNodeWithText("Das Gerät meldet keinen Ladestrom").assertIsDisplayed()
    }

    @Test
    fun pauseByHandHoldsTheAutomaticUntilResumed() {
        battery(level = 70)
        rule.accept()
        // The automatic is switched on through Prefs after launch, so the pause button acts on a
        // running automatic.
        val prefs = Prefs.get(app)
        prefs.autoStart = true
        rule.onNodeWithText("Überwachung pausieren").performScrollTo().performClick()
        assertTrue(prefs.paused)
        rule.onNodeWithText("Überwachung pausiert · tippen zum Fortsetzen").performScrollTo().performClick()
        assertFalse(prefs.paused)
    }
}
