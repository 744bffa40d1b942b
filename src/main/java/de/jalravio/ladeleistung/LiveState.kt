package de.jalravio.ladeleistung

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList

/** Live-Zustand der Messung, von Compose beobachtbar. */
class LiveState {
    var reading by mutableStateOf(Reading())
    val history: SnapshotStateList<Float> = mutableStateListOf()   // Watt-Werte im Anzeigefenster
    var peak by mutableFloatStateOf(0f)
    /**
     * 120 applies only until rememberLive sets 60_000 / intervalMs.
     */
    var capacity by mutableIntStateOf(120)      // Anzahl Werte im 60-s-Fenster
    var remainMs by mutableLongStateOf(-1L)    // Restladezeit in ms, -1 = unbekannt
    var remainFromSystem by mutableStateOf(false) // true, wenn die Restzeit von Android stammt

    /**
     * rememberLive resets this whenever the charging state flips, together with history, peak and
     * remainMs.
     */
    val estimator = RemainEstimator()
}
