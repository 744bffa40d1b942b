/*
 * Composes the alarm settings section by handing the stored preferences to AlarmBlock.
 */
package de.jalravio.ladeleistung

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

class SettingsAlarmBlock(private val prefs: Prefs) {
  @Composable
  operator fun ColumnScope.invoke() {
    AlarmBlock(prefs)
  }
}
