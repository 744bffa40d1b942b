package de.jalravio.ladeleistung

import kotlin.collections.ArrayDeque

/**
 * Rolling average charge rate: ~10s sampling, max 10 min window.
 * Fallback when the charge counter gives no usable rate but the battery level still rises: average percent rate.
 */
class RemainEstimator {
    private data class Sample(val t: Long, val uah: Int, val pct: Int)

    private val samples = ArrayDeque<Sample>()

    fun reset() = samples.clear()

    fun add(r: Reading, nowMs: Long = System.currentTimeMillis()): Long {
        // sampling every 10s
        if (samples.isEmpty() || nowMs - samples.last().t >= 10_000L)
            samples.addLast(Sample(nowMs, r.chargeUah, r.levelPct))
        // max 10 min window (always keep at least 2 values)
        while (samples.size > 2 && nowMs - samples.first().t > 10 * 60 * 1000L)
            samples.removeFirst()
        val first = samples.first()
        val last = samples.last()
        val dtMs = last.t - first.t
        /**
         * Return -1 ("unknown") until the samples span at least 2 min, and at 100% when there is
         * nothing left to estimate.
         */
        if (dtMs < 2 * 60 * 1000L || r.levelPct >= 100) return -1

        // primary: rate from the charge counter
        if (first.uah > 0 && last.uah > first.uah && r.levelPct > 0) {
            // Rate is µAh per ms, so the returned estimate is in ms.
            val rate = (last.uah - first.uah).toDouble() / dtMs
            // Extrapolates full capacity from the counter and level: 3,000,000 µAh at 60% gives
            // 5,000,000, so 2,000,000 remain.
            val remaining = (last.uah * 100.0 / r.levelPct) - last.uah  // µAh until 100%
            if (remaining > 0) return (remaining / rate).toLong()
        }
        // fallback: percent rate on devices with a useless counter
        if (last.pct > first.pct) {
            val pctRate = (last.pct - first.pct).toDouble() / dtMs
            return ((100 - r.levelPct) / pctRate).toLong()
        }
        return -1
    }
}
