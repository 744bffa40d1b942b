/*
 * Builds the display section of the settings screen inside a column, and each control writes its
 * change straight back to Prefs. The device-admin switch is the exception: its checked state comes
 * from the adminOn flag passed in, and turning it off bumps the shared adminTick counter.
 */
package de.jalravio.ladeleistung

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class SettingsDisplayBlock(private val prefs: Prefs, private val adminOn: Boolean, private val context: Context, private val onStandby: () -> Unit, private val adminTick: MutableIntState) {
  @Composable
  operator fun ColumnScope.invoke() {
    PercentSlider("Helligkeit tagsüber", prefs.standbyBrightness) { prefs.standbyBrightness = it }
    SwitchRow("Nachtmodus 22–6 Uhr", "Eigene, sehr niedrige Helligkeit und abgedunkelter Inhalt", prefs.nightMode) { prefs.nightMode = it }
    // Night brightness is offered only while night mode is on, and its stored value stays
    // untouched while the row is hidden.
    if (prefs.nightMode) PercentSlider("Helligkeit nachts", prefs.nightBrightness) { prefs.nightBrightness = it }
    SwitchRow("„Display aus“ immer zeigen", "Sonst nur in den ersten 45 Sekunden des Standbys", prefs.quickAlways) { prefs.quickAlways = it }
    SwitchRow(
      "Display sofort ausschalten",
      "„Display aus“ schaltet wie die Seitentaste sofort ab (braucht Geräteadministrator)",
      adminOn,
    ) {
      // Enabling only starts the admin request, and adminTick is bumped on the disable path alone.
      if (it) Sleep.requestAdmin(context) else {
        Sleep.removeAdmin(context)
        // Erzwingt eine Neuabfrage des Admin-Status
        adminTick.intValue++
      }
    }
    SwitchRow("Einbrennschutz", "Inhalt wandert jede Minute ein Stück", prefs.pixelShift) { prefs.pixelShift = it }
    ChoiceRow("Uhr", listOf("Aus" to 0, "Digital" to 1, "Analog" to 2), prefs.clockStyle) { prefs.clockStyle = it }
    // Value 2 is the "Analog" choice above, so the seconds-hand switch appears only with the
    // analog clock.
    if (prefs.clockStyle == 2) SwitchRow("Sekundenzeiger", null, prefs.clockSeconds) { prefs.clockSeconds = it }
    // Ring size runs from 140 to 260 in steps of 10 and is shown with a dp suffix.
    StepSlider("Ringgröße im Standby", prefs.standbyRingSize, 140, 260, 10, suffix = "dp") { prefs.standbyRingSize = it }
    Spacer(Modifier.height(4.dp))
    PillButton("Standby jetzt starten", primary = true, onClick = onStandby)
    Spacer(Modifier.height(10.dp))
    PillButton("Bildschirmschoner einrichten", onClick = { openDreamSettings(context) })
  }
}
