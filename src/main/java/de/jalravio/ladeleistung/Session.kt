package de.jalravio.ladeleistung

import android.os.BatteryManager
import org.json.JSONArray
import org.json.JSONObject

/**
 * A charging session with power curve and summary.
 */
class Session(
    val start: Long,             // epoch ms
    var end: Long,
    val startPct: Int,
    var endPct: Int,
    val plugged: Int,            // plug source (AC/USB/WIRELESS/DOCK)
    var maxW: Float = 0f,        // peak charging power in W
    var wh: Double = 0.0,        // energy delivered in Wh
    var maxTemp: Float = 0f,     // peak battery temperature
    var measuredMs: Long = 0L, // time covered by charging-power measurements
    var alarmed: Boolean = false,    // was an alarm fired during this session
    val points: MutableList<HPoint> = mutableListOf()
) {
    /**
     * Clamped to 0 when end is before start.
     */
    val durationMs: Long get() = (end - start).coerceAtLeast(0)
    /** Average power in W = energy / measurement time (not wall-clock time). */
    val avgW: Float get() = if (measuredMs > 0) (wh * 3_600_000.0 / measuredMs).toFloat() else 0f
    /**
     * Any other plug value, including 0, falls back to the generic label.
     */
    val sourceText: String get() = when (plugged) {
        BatteryManager.BATTERY_PLUGGED_AC -> "Netzteil"
        BatteryManager.BATTERY_PLUGGED_USB -> "USB"
        BatteryManager.BATTERY_PLUGGED_WIRELESS -> "Qi"
        BatteryManager.BATTERY_PLUGGED_DOCK -> "Dock"
        else -> "Laden"
    }

    /**
     * Short keys; fromJson must read exactly the same names.
     */
    fun toJson(): JSONObject {
        val o = JSONObject()
            .put("s", start).put("e", end).put("sp", startPct).put("ep", endPct)
            .put("pl", plugged).put("mw", maxW.toDouble()).put("wh", wh)
            .put("mt", maxTemp.toDouble()).put("ms", measuredMs).put("al", alarmed)
        val pa = JSONArray()
        // Each point is stored as the array [sec, w, pct], and fromJson reads it by that position.
        points.forEach { pa.put(JSONArray().put(it.sec).put(it.w.toDouble()).put(it.pct)) }
        return o.put("p", pa)
    }

    companion object {
        fun fromJson(o: JSONObject): Session {
            val pts = mutableListOf<HPoint>()
            o.optJSONArray("p")?.let { a ->
                for (i in 0 until a.length()) {
                    // Entries that are not arrays are skipped rather than failing the whole
                    // session.
                    val p = a.optJSONArray(i) ?: continue
                    pts.add(HPoint(p.optInt(0), p.optDouble(1).toFloat(), p.optInt(2)))
                }
            }
            // s, e, sp and ep are required (getX throws JSONException). Other fields default, and
            // a missing optDouble yields NaN.
            return Session(
                start = o.getLong("s"), end = o.getLong("e"),
                startPct = o.getInt("sp"), endPct = o.getInt("ep"),
                plugged = o.optInt("pl"), maxW = o.optDouble("mw").toFloat(),
                wh = o.optDouble("wh"), maxTemp = o.optDouble("mt").toFloat(),
                measuredMs = o.optLong("ms"), alarmed = o.optBoolean("al"), points = pts
            )
        }
    }
}
