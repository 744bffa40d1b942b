/*
 * Composes the temperature section: a three-way warning threshold in °C and a keep-screen-on
 * switch, both written directly to Prefs.
 */
package de.jalravio.ladeleistung

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

class SettingsTempBlock(private val prefs: Prefs) {
  @Composable
  operator fun ColumnScope.invoke() {
    ChoiceRow(
      "Temperatur-Hinweis ab",
      listOf("35 °C" to 35, "40 °C" to 40, "45 °C" to 45),
      prefs.tempWarn,
    ) { prefs.tempWarn = it }
    SwitchRow("Bildschirm anlassen", "Solange die App im Vordergrund ist", prefs.keepScreenOn) { prefs.keepScreenOn = it }
  }
}
