package de.jalravio.ladeleistung

import android.content.Context
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    @get:Rule(order = 0) val fresh = Fresh()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun disclaimerGatesTheAppThenTheGaugeShowsTheWatts() {
        battery(level = 60, mv = 4200, ua = 2_000_000)
        rule.onNodeWithText("Watt").assertDoesNotExist()
        rule.onNodeWithText("Verstanden").performClick()
        rule.mainClock.advanceTimeBy(2_000)
        rule.onNodeWithText("8,4").assertIsDisplayed()
        rule.onNodeWithText("Kabel · Netzteil").assertIsDisplayed()
        assertTrue(app.getSharedPreferences("charge_monitor", Context.MODE_PRIVATE).getBoolean("disclaimer", false))
    }
}
