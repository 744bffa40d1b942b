package de.jalravio.ladeleistung

import android.content.Intent
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AutomaticTest {
    @get:Rule val fresh = Fresh()
    private val prefs get() = Prefs.get(app)
    private val system get() = shadowOf(app as android.app.Application)
    private val watch = ChargeWatchService::class.java.name

    @Test
    fun openingTheAppStartsTheWatchAndLiftsItsAutomaticPause() {
        prefs.autoStart = true
        prefs.autoPaused = true
        Robolectric.buildActivity(MainActivity::class.java).setup().destroy()
        assertFalse(prefs.autoPaused)
        assertEquals(watch, system.nextStartedService.component!!.className)
    }

    @Test
    fun plugInOpensTheAppUnlessPausedUntilThePauseEnds() {
        prefs.autoStart = true
        battery(level = 60)
        val service = Robolectric.buildService(ChargeWatchService::class.java).create().get()
        assertNotNull(shadowOf(service).lastForegroundNotification)
        fun plugIn(): Intent? {
            app.sendBroadcast(Intent(Intent.ACTION_POWER_CONNECTED))
            shadowOf(Looper.getMainLooper()).idle()
            return system.nextStartedActivity
        }
        val opened = plugIn()!!
        assertEquals(MainActivity::class.java.name, opened.component!!.className)
        assertTrue(opened.getBooleanExtra(MainActivity.EXTRA_AUTOSTART, false))
        prefs.pause(60)
        assertNull(plugIn())
        battery(level = 55)            // below the level at the pause: it ends
        assertNotNull(plugIn())
    }

    @Test
    fun shortcutsAndBroadcastsPauseAndResumeTheAutomatic() {
        prefs.autoStart = true
        val shortcut = { action: String -> Robolectric.buildActivity(ShortcutActivity::class.java, Intent(action)).setup(); Unit }
        val broadcast = { action: String ->
            app.sendBroadcast(Intent(action).setPackage(app.packageName))
            shadowOf(Looper.getMainLooper()).idle()
        }
        for (send in listOf(shortcut, broadcast)) {
            send("de.jalravio.ladeleistung.PAUSE")
            assertTrue(prefs.autoPaused)
            assertEquals(watch, system.nextStoppedService.component!!.className)
            send("de.jalravio.ladeleistung.OTHER")
            assertTrue(prefs.autoPaused)
            assertNull(system.nextStoppedService)
            send("de.jalravio.ladeleistung.RESUME")
            assertFalse(prefs.autoPaused)
            assertEquals(watch, system.nextStartedService.component!!.className)
        }
    }

    @Test
    fun theAutostartExtraCountsOnce() {
        val controller = Robolectric.buildActivity(MainActivity::class.java,
            Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_AUTOSTART, true)).setup()
        assertTrue(AppState.autoLaunched.value)
        AppState.autoLaunched.value = false
        controller.recreate()
        assertFalse(AppState.autoLaunched.value)
        controller.destroy()
    }
}
