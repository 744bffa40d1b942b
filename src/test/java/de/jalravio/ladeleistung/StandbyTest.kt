/*
 * Tests the standby display and how it is entered and left. It checks the clock and gauge, the
 * window brightness override, the quick bar that hides after 45 s and returns on a tap, and
 * switching the display off with device-admin rights or asking for them once. It also checks the
 * automatic going to standby after a minute without a touch, and the screensaver, which shows the
 * standby display only once the disclaimer is accepted. Time is advanced on the Compose main
 * clock, so every timeout is checked by counting the advanced milliseconds.
 */
package de.jalravio.ladeleistung

import android.app.KeyguardManager
import android.app.admin.DevicePolicyManager
import android.content.Intent
import android.view.WindowManager
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.platform.app.InstrumentationRegistry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StandbyTest {
    @get:Rule(order = 0) val fresh = Fresh()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Matches a node when any of its texts is exactly two digits, a colon and two digits. The
     * actual time is never compared, since it depends on when the test runs.
     */
    private val clock = SemanticsMatcher("a HH:mm clock") { n ->
        n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { Regex("\\d\\d:\\d\\d").matches(it.text) }
    }

    @Test
    fun standbyShowsTheClockAndGaugeAndTheWakeBarReturns() {
        // 4000 mV at 2 A gives 8,0 W. battery()'s default temperature of 300 tenths shows as 30,0
        // °C.
        battery(level = 64, mv = 4000, ua = 2_000_000)
        rule.accept()
        rule.open("Standby")
        rule.onNode(clock).assertExists()
        rule.onNodeWithText("8,0").assertExists()
        rule.onNodeWithText("64 %  ·  30,0 °C").assertExists()
        val window = rule.activity.window
        // In standby the window uses the brightness from Prefs. After leaving, the override is
        // BRIGHTNESS_OVERRIDE_NONE again.
        assertEquals(Prefs.get(app).effectiveStandbyBrightness(), window.attributes.screenBrightness)
        rule.mainClock.advanceTimeBy(46_000)
        rule.onNodeWithText("Display aus").assertDoesNotExist()   // the quick bar's 45 s are over
        rule.onRoot().performTouchInput { click(center) }          // a tap shows it again
        rule.mainClock.advanceTimeBy(2_000)
        rule.onNodeWithText("Display aus").assertExists()
        // Any clickable node other than the "Display aus" button leaves standby, and the main
        // screen's settings button comes back.
        rule.onNode(hasClickAction() and !hasText("Display aus")).performClick()
        rule.mainClock.advanceTimeBy(1_000)
        rule.onNodeWithText("Einstellungen").assertExists()
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, window.attributes.screenBrightness)
    }

    @Test
    fun displayOffLocksWithAdminRightsAndAsksForThemOnce() {
        battery()
        rule.accept()
        rule.open("Standby")
        // Without admin rights, the first tap asks for them with ACTION_ADD_DEVICE_ADMIN and sets
        // adminAsked. The second tap starts nothing.
        rule.onNodeWithText("Display aus").performClick()
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, shadowOf(rule.activity).nextStartedActivity.action)
        assertTrue(Prefs.get(app).adminAsked)
        rule.onNodeWithText("Display aus").performClick()
        assertNull(shadowOf(rule.activity).nextStartedActivity)
        shadowOf(app.getSystemService(DevicePolicyManager::class.java)).setActiveAdmin(Sleep.admin(app))
        rule.onNodeWithText("Display aus").performClick()
        // Once rights are active, the tap locks the device, which shows as a locked keyguard.
        assertTrue(app.getSystemService(KeyguardManager::class.java).isKeyguardLocked)
    }

    @Test
    fun openedByTheAutomaticItGoesToStandbyAfterAMinuteWithoutATouch() {
        battery()
        rule.accept()
        // Delivers a new intent with EXTRA_AUTOSTART to the running activity, as a start by the
        // automatic would.
        rule.activityRule.scenario.onActivity {
            InstrumentationRegistry.getInstrumentation()
                .callActivityOnNewIntent(it, Intent(it, MainActivity::class.java).putExtra(MainActivity.EXTRA_AUTOSTART, true))
        }
        // The tap at 50 s restarts the minute. At 100 s only 50 s have passed since the touch, so
        // the main screen is still shown. At 111 s it is 61 s, and standby is expected.
        rule.mainClock.advanceTimeBy(50_000)
        rule.onRoot().performTouchInput { click(center) }
        rule.mainClock.advanceTimeBy(50_000)
        rule.onNodeWithText("Einstellungen").assertExists()
        rule.mainClock.advanceTimeBy(11_000)
        rule.onNodeWithText("Display aus").assertExists()
    }

    @Test
    fun theScreensaverShowsTheStandbyDisplayOnlyBehindTheDisclaimer() {
        battery(mv = 4000, ua = 2_000_000)
        // Before the disclaimer is accepted, the dream ends itself at once.
        assertTrue(shadowOf(startDream()).isStoppedBySelf)
        rule.mainClock.advanceTimeBy(2_000)
        rule.onNodeWithText("8,0").assertDoesNotExist()
        rule.accept()
        startDream()
        rule.mainClock.advanceTimeBy(2_000)
        // The activity's main screen and the dream both show 8,0, so two nodes are expected.
        rule.onAllNodesWithText("8,0").assertCountEquals(2)   // the main screen's and the dream's
        rule.onNode(clock).assertExists()
    }
}
