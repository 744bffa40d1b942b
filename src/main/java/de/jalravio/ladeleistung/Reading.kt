/*
 * Holds one battery reading and derives the charging state, power, full status and a source label
 * from the raw fields.
 */
package de.jalravio.ladeleistung

import android.os.BatteryManager

/** Alles, was die UI anzeigt - aus Systemdiensten gelesen. */
data class Reading(
    val plugged: Int = 0,            // BatteryManager.BATTERY_PLUGGED_*
    val status: Int = 1,
    val voltageMv: Int = 0,
    val currentA: Float = 0f,
    val rawCurrent: Int = 0,
    val levelPct: Int = 0,
    val tempC: Float = 0f,
    val supported: Boolean = true,
    val sysRemainMs: Long = -1,
    val chargeUah: Int = -1,
) {
    /**
     * Any nonzero plug type counts as charging, whatever the status says.
     */
    val charging: Boolean get() = plugged != 0
    /**
     * Volts times amps, so 4200 mV at 1.5 A gives 6.3 W.
     */
    val watts: Float get() = (voltageMv / 1000f) * currentA
    val full: Boolean get() = status == BatteryManager.BATTERY_STATUS_FULL

    /**
     * A plug value of 0 is caught first, and any nonzero value not listed reads as charging.
     */
    val sourceText: String get() = when {
        !charging -> "Nicht angeschlossen"
        plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS -> "Qi · kabellos"
        plugged == BatteryManager.BATTERY_PLUGGED_AC -> "Kabel · Netzteil"
        plugged == BatteryManager.BATTERY_PLUGGED_USB -> "Kabel · USB"
        plugged == BatteryManager.BATTERY_PLUGGED_DOCK -> "Dock"
        else -> "Lädt"
    }

    val wireless: Boolean get() = plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS
}
