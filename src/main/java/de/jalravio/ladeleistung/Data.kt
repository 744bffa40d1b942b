/*
 * Formats charge durations and remaining-time text, and runs the Compose measuring loop that fills
 * a LiveState. rememberLive keeps one BatteryReader and one LiveState per composition. The loop
 * restarts whenever unit or interval changes. Each pass reads a sample, resets on a charging
 * change and updates the remaining time. It then runs the pause check, passes the sample to
 * History, extends the graph and waits one interval.
 */
package de.jalravio.ladeleistung

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.delay
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Formatiert eine Dauer in ms, auf Minuten aufgerundet, als "2 h 15 min". */
fun fmtDuration(ms: Long): String {
    // Adding 59,999 before integer division rounds up to whole minutes: 1 ms gives 1, and 60,001
    // ms gives 2.
    val min = (ms + 59_999) / 60_000
    return when {
        // Reached only for zero or negative input, since any positive ms rounds up to at least 1.
        min < 1 -> "< 1 min"
        min < 60 -> "$min min"
        else -> "${min / 60} h ${min % 60} min"
    }
}

// Restanzeige: ohne Systemwert von Android wird die eigene Schaetzung
// als "ca. … (geschätzt)" gekennzeichnet.
fun remainText(live: LiveState): String? = when {
    !live.reading.charging -> null
    live.reading.full || live.reading.levelPct >= 100 -> "Voll geladen"
    live.remainMs <= 0 -> "Restladezeit wird berechnet …"
    else -> {
        val end = SimpleDateFormat("HH:mm", Locale.GERMANY)
            .format(Date(System.currentTimeMillis() + live.remainMs))
        val label = if (live.remainFromSystem) "" else "ca. "
        val tag = if (live.remainFromSystem) "" else " (geschätzt)"
        "Voll in $label${fmtDuration(live.remainMs)} · $end Uhr$tag"
    }
}

@Composable
fun rememberLive(prefs: Prefs): LiveState {
    val ctx = LocalContext.current.applicationContext
    val reader = remember { BatteryReader(ctx) }
    val state = remember { LiveState() }
    val unit = prefs.unit
    val intervalMs = prefs.intervalMs

    // Bei Wechsel von Einheit oder Messrate startet die Schleife neu.
    LaunchedEffect(unit, intervalMs) {
        // Sizes the display window to one minute of samples, e.g. 60,000 / 500 ms = 120 values.
        state.capacity = 60_000 / intervalMs
        while (true) {
            val r = reader.read(unit)
            // A switch between charging and not charging starts over: graph, peak, estimator and
            // remaining time are all cleared.
            if (r.charging != state.reading.charging) {
                state.history.clear(); state.peak = 0f
                state.estimator.reset(); state.remainMs = -1
            }
            state.reading = r
            if (r.charging) {
                // Systemwert, falls Android ihn liefert, sonst die eigene Schaetzung.
                val est = state.estimator.add(r)
                if (r.sysRemainMs > 0) {
                    state.remainMs = r.sysRemainMs
                    state.remainFromSystem = true
                } else {
                    state.remainMs = est
                    state.remainFromSystem = false
                }
            }
            prefs.checkPause(r)
            History.sample(ctx, r)
            if (r.charging) {
                state.history.add(r.watts)
                // Drops the oldest values so the list never grows beyond the window.
                while (state.history.size > state.capacity) state.history.removeAt(0)
                state.peak = maxOf(state.peak, r.watts)
            }
            delay(intervalMs.toLong())
        }
    }
    return state
}
