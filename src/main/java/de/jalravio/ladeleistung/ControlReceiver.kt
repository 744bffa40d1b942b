/*
 * Turns two broadcast actions into pause or resume calls on ChargeWatchService; the receiver keeps
 * no state of its own.
 */
package de.jalravio.ladeleistung

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Nimmt Pause/Fortsetzen als Broadcast entgegen. */
class ControlReceiver : BroadcastReceiver() {
    override fun onReceive(c: Context, i: Intent) {
        // Any other action falls through without effect.
        when (i.action) {
            "de.jalravio.ladeleistung.PAUSE" -> ChargeWatchService.setPaused(c, true)
            "de.jalravio.ladeleistung.RESUME" -> ChargeWatchService.setPaused(c, false)
        }
    }
}
