/*
 * Changes settings through the real settings screen and checks both their effect on the main
 * screen and the values written to the charge_monitor preferences. It also checks the device-admin
 * switch and the screensaver button through the shadow DevicePolicyManager and the activity's
 * started intents. Each change is made by tapping or by a semantics action on a node found by its
 * text. Going back to the main screen then shows whether the new value took effect.
 */
package de.jalravio.ladeleistung

import android.app.admin.DevicePolicyManager
import android.content.Context
import android.provider.Settings
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule(order = 0) val fresh = Fresh()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun settingsPersistAndTakeEffect() {
        // With 4000 mV and 2_000_000 as the raw current, the mA setting chosen later reads the
        // current as 2000 A, and the main screen is expected to show 2000,00 A.
        battery(mv = 4000, ua = 2_000_000)
        rule.accept()
        rule.open("Einstellungen")
        rule.onNodeWithText("mA").performScrollTo().performClick()
        // the first slider is the fixed maximum for cable charging
        rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))[0]
            .performSemanticsAction(SemanticsActions.SetProgress) { it(30f) }
        rule.onNodeWithText("Bildschirm anlassen").performScrollTo().performClick()
        rule.onNodeWithText("Ladestand-Alarm").performScrollTo().performClick()
        rule.onNodeWithText("80 %").assertExists()   // its level shows while it is on
        rule.open("Zurück")
        // The fixed 30 W maximum now labels the gauge's scale.
        rule.onNodeWithText("30 W").assertExists()
        rule.onNodeWithText("2000,00 A").assertExists()
        // With "Bildschirm anlassen" switched off, the Compose root view must no longer keep the
        // screen on.
        assertFalse((rule.onRoot().fetchSemanticsNode().root as ViewRootForTest).view.keepScreenOn)
        // Each default passed to the getters is the opposite of the expected value, so a key that
        // was never written fails the check.
        val stored = app.getSharedPreferences("charge_monitor", Context.MODE_PRIVATE)
        // The unit is stored as the enum's ordinal.
        assertEquals(UnitMode.MILLI.ordinal, stored.getInt("unit", -1))
        assertEquals(30, stored.getInt("wiredMax", -1))
        assertFalse(stored.getBoolean("keepOn", true))
        assertTrue(stored.getBoolean("alarmOn", false))
    }

    @Test
    fun theAdminSwitchShowsTheRightsAndRemovesThemAndTheScreensaverButtonOpensItsSettings() {
        val dpm = app.getSystemService(DevicePolicyManager::class.java)
        // The admin is made active before launch, so the switch starts out on.
        shadowOf(dpm).setActiveAdmin(Sleep.admin(app))
        rule.accept()
        rule.open("Einstellungen")
        val admin = rule.onNodeWithText("Display sofort ausschalten").performScrollTo().assertIsOn()
        admin.performClick().assertIsOff()
        assertFalse(dpm.isAdminActive(Sleep.admin(app)))
        rule.onNodeWithText("Bildschirmschoner einrichten").performScrollTo().performClick()
        // The button is expected to open the system's screensaver settings through
        // Settings.ACTION_DREAM_SETTINGS.
        assertEquals(Settings.ACTION_DREAM_SETTINGS, shadowOf(rule.activity).nextStartedActivity.action)
    }
}
