package de.jalravio.ladeleistung

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf

/** App-weiter Compose-Zustand ausserhalb der Einstellungen. */
object AppState {
    /** Die App wurde von der Automatik beim Anstecken geöffnet. */
    val autoLaunched = mutableStateOf(false)
    /** Zählt jedes onResume, damit z. B. der Admin-Status neu gelesen wird. */
    val resumeTick = mutableIntStateOf(0)
    /** Beginn des Standbys bzw. letzte Berührung darin (für die Schnellleiste). */
    val standbySince = mutableLongStateOf(0L)
}
