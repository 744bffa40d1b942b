/*
 * Composes the standby section: first the auto-start controls from AutoStartBlock, then a switch
 * bound to prefs.autoStandby.
 */
package de.jalravio.ladeleistung

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

class SettingsStandbyBlock(private val prefs: Prefs) {
  @Composable
  operator fun ColumnScope.invoke() {
    AutoStartBlock(prefs)
    SwitchRow(
      "Auto-Standby",
      "Beim Laden nach 1 Minute ohne Bedienung in den Standby wechseln",
      prefs.autoStandby,
    ) { prefs.autoStandby = it }
  }
}
