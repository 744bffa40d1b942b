/*
 * Composes the full-scale section. A fixed/automatic choice decides whether the two maximum
 * sliders or a note on automatic scaling is shown, and the scale-label switch follows in both
 * cases.
 */
package de.jalravio.ladeleistung

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class SettingsScaleBlock(private val prefs: Prefs) {
  @Composable
  operator fun ColumnScope.invoke() {
    ChoiceRow(
      "Vollausschlag",
      listOf("Fest" to false, "Automatisch" to true),
      prefs.autoScale,
    ) { prefs.autoScale = it }
    // In automatic mode wiredMax and qiMax stay stored but cannot be edited here.
    if (prefs.autoScale) {
      Text(
        "Die Skala richtet sich nach dem höchsten Wert des laufenden Ladevorgangs " +
          "(Spitze + 20 %, gerundet auf 5, 10, 15 … 120 W). Sie wächst mit, schrumpft aber nicht.",
        color = TextDim,
        fontSize = 13.sp,
        lineHeight = 18.sp,
      )
      Spacer(Modifier.height(12.dp))
    } else {
      // The wired maximum spans 10 to 120 in steps of 5, and the wireless one spans 5 to 30 in
      // steps of 1.
      StepSlider("Kabel", prefs.wiredMax, 10, 120, 5) { prefs.wiredMax = it }
      StepSlider("Qi (kabellos)", prefs.qiMax, 5, 30, 1) { prefs.qiMax = it }
    }
    SwitchRow(
      "Skalenstriche und Beschriftung",
      "0 und Höchstwert an den Ring-Enden",
      prefs.scaleLabels,
    ) { prefs.scaleLabels = it }
  }
}
