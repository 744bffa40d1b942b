/*
 * Main screen: it reads the shared Prefs, turns an autostart extra on the launching or a new
 * intent into AppState.autoLaunched, syncs ChargeWatchService and shows App. Starting the activity
 * resumes a watch service that the automation paused, and resuming bumps a tick counter.
 */
package de.jalravio.ladeleistung

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

class MainActivity : ComponentActivity() {

    companion object { const val EXTRA_AUTOSTART = "autostart" }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        val prefs = Prefs.get(this)
        handleIntent(intent)
        ChargeWatchService.sync(this)
        setContent { App(prefs) }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    private fun handleIntent(i: Intent?) {
        if (i == null) return
        if (i.getBooleanExtra(EXTRA_AUTOSTART, false)) {
            AppState.autoLaunched.value = true
            // Removed so that the same intent, which is kept when the activity is recreated, sets
            // the flag only once.
            i.removeExtra(EXTRA_AUTOSTART) // nur einmal
        }
    }

    // Beim Öffnen der App wird ein von der Automatik pausierter
    // Überwachungsdienst wieder aufgenommen.
    override fun onStart() {
        super.onStart()
        if (Prefs.get(this).autoPaused) ChargeWatchService.setPaused(this, false)
    }

    override fun onResume() {
        super.onResume()
        // Only the change matters, so Compose readers of resumeTick recompose on each resume.
        AppState.resumeTick.intValue++
    }
}
