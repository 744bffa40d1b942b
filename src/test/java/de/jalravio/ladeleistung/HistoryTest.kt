/*
 * Checks the charging history end to end. Sessions are fed through History.sample as timed
 * readings, and the Verlauf screen is expected to list them with their totals, leave out the
 * too-short one, and then delete one and finally all of them. The second class calls History
 * directly and checks how samples are split into sessions, how steps are capped, how points are
 * thinned and how sessions persist. All readings come from charging, so the expected power, energy
 * and temperature follow from its numbers.
 */
package de.jalravio.ladeleistung

import android.os.BatteryManager.BATTERY_PLUGGED_AC
import android.os.BatteryManager.BATTERY_PLUGGED_USB
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The current is the given power divided by 4.2 V, so that with 4200 mV the reading gives back the
 * power: 8.4 W / 4.2 = 2.0 A.
 */
private fun charging(plugged: Int, pct: Int, watts: Float = 8.4f) = Reading(plugged, 2, 4200, watts / 4.2f, 0, pct, 31f)

/** A session as the live loop records it: a reading every 30 s, then the charger comes off. */
private fun feed(start: Long, plugged: Int, from: Int, to: Int, minutes: Int) {
    // Runs i from 0 to minutes * 2, which gives minutes * 2 + 1 readings 30 s apart. The last one
    // lands at exactly start + minutes minutes. The level is interpolated with integer division,
    // so for 20 → 80 over 45 min, i = 45 gives 20 + 60 * 45 / 90 = 50.
    for (i in 0..minutes * 2) History.sample(app, charging(plugged, from + (to - from) * i / (minutes * 2)), start + i * 30_000L)
    // A default Reading one millisecond after the last charging reading ends the session at once,
    // rather than waiting for a timeout.
    History.sample(app, Reading(), start + minutes * 60_000L + 1)
}

/**
 * Drives the real MainActivity, so the history screen reads what History.sample stored before the
 * activity started.
 */
@RunWith(RobolectricTestRunner::class)
class HistoryTest {
    /**
     * The order makes Fresh reset the singletons before the activity rule launches MainActivity,
     * so the screen never sees a previous test's history.
     */
    @get:Rule(order = 0) val fresh = Fresh()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun historyListsTheSessionsAndDeletesOneThenAll() {
        // The live device reports no charger, so the screen's own readings do not open a session
        // next to the fed ones.
        battery(plugged = 0)
        // One day back, so all three fed sessions lie in the past.
        val t = System.currentTimeMillis() - 86_400_000
        feed(t, BATTERY_PLUGGED_AC, 20, 80, 45)
        // A one-minute session, which is expected to be too short to keep.
        feed(t + 7_200_000, BATTERY_PLUGGED_USB, 50, 51, 1)
        feed(t + 14_400_000, BATTERY_PLUGGED_USB, 50, 60, 20)
        rule.accept()
        rule.open("Verlauf")
        rule.onNodeWithText("Netzteil · 45 min · 20 → 80 %").assertExists()
        // 8.4 W held for 45 min gives 8.4 * 0.75 = 6.3 Wh. Average and maximum are both 8.4 W
        // because every reading has the same power, and 31 °C comes from charging.
        rule.onNodeWithText("6,3 Wh · Ø 8,4 W · max 8,4 W · 31,0 °C").assertExists()
        rule.onAllNodesWithText("Entfernen").assertCountEquals(2)   // the 1-minute session was dropped
        rule.onAllNodesWithText("Entfernen")[0].performClick()      // newest first
        rule.onNodeWithText("USB · 20 min · 50 → 60 %").assertDoesNotExist()
        rule.onNodeWithText("Netzteil · 45 min · 20 → 80 %").assertExists()
        // Deleting all sessions needs a confirmation, which the next click gives.
        rule.onNodeWithText("Alle löschen").performClick()
        rule.onNodeWithText("Löschen").performClick()
        rule.onNodeWithText("Noch keine Ladevorgänge aufgezeichnet.").assertExists()
        // Reloading from the files shows that the deletion was written to storage and did not only
        // change the list on screen.
        reloadHistory()
        assertTrue(History.all(app).isEmpty())
    }
}

@RunWith(RobolectricTestRunner::class)
class HistoryRulesTest {
    @get:Rule val fresh = Fresh()

    /**
     * Samples at 0, 30, 90 and 290 s. The 30 s sample adds energy but no point, since points are
     * kept a minute apart. The gaps of 30, 60 and 200 s count as 30 + 60 + 60 = 150 s. At 10 W
     * that gives 10 * 150_000 / 3.6e6 ≈ 0.417 Wh.
     */
    @Test
    fun sampleSplitsSessionsCapsTheStepAndKeepsOnePointAMinute() {
        val t = 1_000_000_000L
        History.sample(app, charging(BATTERY_PLUGGED_AC, 50, 10f), t)
        History.sample(app, charging(BATTERY_PLUGGED_AC, 50, 10f), t + 30_000)
        History.sample(app, charging(BATTERY_PLUGGED_AC, 51, 10f), t + 90_000)
        History.sample(app, charging(BATTERY_PLUGGED_AC, 52, 10f), t + 290_000)   // 200 s later: counts 60 s
        val s = History.current!!
        assertEquals(listOf(0, 90, 290), s.points.map { it.sec })
        assertEquals(150_000L, s.measuredMs)
        assertEquals(10.0 * 150_000 / 3.6e6, s.wh, 1e-6)
        // 590_001 − 290_000 = 300_001 ms since the last sample, just over five minutes, so a new
        // session starts here.
        History.sample(app, charging(BATTERY_PLUGGED_AC, 53), t + 590_001)        // over 5 minutes later
        assertEquals(t + 590_001, History.current!!.start)
        // Only 29_999 ms after the previous sample, but the plug type changes from AC to USB,
        // which starts a new session on its own.
        History.sample(app, charging(BATTERY_PLUGGED_USB, 53), t + 620_000)       // another source
        assertEquals(t + 620_000, History.current!!.start)
        // the first session is kept, the second (30 s) is too short
        assertEquals(listOf(t + 620_000, t), History.all(app).map { it.start })
    }

    /**
     * The first session is finished by feed. The second is still running when the snapshot is
     * taken, so both finished and running sessions must come back from the files.
     */
    @Test
    fun sessionsSurviveARestart() {
        feed(1_000_000_000L, BATTERY_PLUGGED_AC, 20, 40, 10)
        History.sample(app, charging(BATTERY_PLUGGED_USB, 41), 1_002_000_000L)   // running, saved at once
        // Sessions are compared as their JSON strings, which covers every field without needing
        // equality on Session.
        val before = History.all(app).map { it.toJson().toString() }
        reloadHistory()
        assertEquals(before, History.all(app).map { it.toJson().toString() })
        assertEquals(2, before.size)
        // Every field gets a different value, 1 to 12, so a swapped or dropped field in toJson or
        // fromJson changes the string.
        val s = Session(1, 2, 3, 4, 5, 6f, 7.0, 8f, 9, true, mutableListOf(HPoint(10, 11f, 12)))
        assertEquals(s.toJson().toString(), Session.fromJson(s.toJson()).toJson().toString())
    }
}
