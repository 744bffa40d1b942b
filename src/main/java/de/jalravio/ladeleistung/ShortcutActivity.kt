/*
 * Handles pause and resume shortcut intents by passing the paused flag to ChargeWatchService,
 * showing a short toast, then closing at once.
 */
package de.jalravio.ladeleistung

import android.app.Activity
import android.os.Bundle
import android.widget.Toast

/**
 * Activity for the shortcuts that pause or resume the automatic mode.
 */
class ShortcutActivity : Activity() {
    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        // Any other or missing action does nothing except finish.
        when (intent?.action) {
            "de.jalravio.ladeleistung.PAUSE" -> { ChargeWatchService.setPaused(this, true); toast("Charge Monitor: Automatik pausiert") }
            "de.jalravio.ladeleistung.RESUME" -> { ChargeWatchService.setPaused(this, false); toast("Charge Monitor: Automatik läuft wieder") }
        }
        finish()
    }

    private fun toast(m: String) = Toast.makeText(this, m, Toast.LENGTH_SHORT).show()
}
