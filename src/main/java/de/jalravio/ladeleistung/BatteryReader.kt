package de.jalravio.ladeleistung

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import kotlin.math.abs

/** Liest den Akkuzustand: Sticky-Broadcast ACTION_BATTERY_CHANGED plus BatteryManager. */
class BatteryReader(private val ctx: Context) {
    private val bm = ctx.getSystemService(BatteryManager::class.java)

    fun read(unit: UnitMode): Reading {
        val i = ctx.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED)) ?: Intent()
        val raw = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW)
        // Integer.MIN_VALUE: das Gerät liefert keinen Strom.
        val supported = raw != Int.MIN_VALUE
        val amps = when {
            !supported -> 0f
            unit == UnitMode.MICRO -> raw / 1e6f
            unit == UnitMode.MILLI -> raw / 1e3f
            // Auto: Ladeströme liegen unter 10 A, also unter 10 000 mA; größere Werte sind µA.
            abs(raw) >= 10_000 -> raw / 1e6f
            else -> raw / 1e3f
        }
        return Reading(
            plugged = i.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0),
            status = i.getIntExtra(BatteryManager.EXTRA_STATUS, 1),
            voltageMv = i.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0),
            currentA = amps,
            rawCurrent = raw,
            levelPct = i.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100 / i.getIntExtra(BatteryManager.EXTRA_SCALE, 100),
            tempC = i.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10f,
            supported = supported,
            sysRemainMs = bm.computeChargeTimeRemaining(),
            chargeUah = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER),
        )
    }
}
