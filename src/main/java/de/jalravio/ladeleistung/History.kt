/*
 * Turns the stream of readings into charging sessions, kept in memory and in two JSON files in the
 * app's files directory: history.json holds finished sessions and current.json the running one.
 * sample is the entry point. It loads both files lazily once, then opens, extends or finishes the
 * running session and may raise a level alarm. finish moves a long enough session into the list.
 * The session-changing methods are synchronized on the object, and version is incremented after
 * saves and removals so Compose can redraw.
 */
package de.jalravio.ladeleistung

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.media.RingtoneManager
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * Sammelt Ladevorgaenge aus den einzelnen Messungen.
 * Gespeichert werden max. 50 Vorgaenge, aeltere fliegen raus.
 *
 * Der laufende Vorgang liegt waehrend des Ladens in `current`, nicht in der
 * Liste. Zeitachsen-Punkte werden direkt aufgesammelt, dazu kommen
 * verbrauchte Wh, Peak-Leistung und Maximaltemperatur.
 */
object History {
    private const val MAX_SESSIONS = 50
    private const val POINT_EVERY_S = 60
    /**
     * Points are taken every 60 s, so 1440 points cover 24 h; later samples still add energy but
     * no more points.
     */
    private const val MAX_POINTS = 1440 // 24h Grenze für den laufenden Vorgang
    /**
     * A sample arriving more than five minutes after the session's last one ends that session and
     * starts a new one.
     */
    private const val GAP_MS = 5 * 60_000L
    private const val MIN_SESSION_MS = 2 * 60_000L

    private val sessions = mutableListOf<Session>()
    var current: Session? = null
        private set
    val version: MutableIntState = mutableIntStateOf(0) // für die UI zum Neuzeichnen


    private var loaded = false
    private var lastSample = 0L
    private var lastSave = 0L

    private fun dir(c: Context) = c.applicationContext.filesDir
    private fun histFile(c: Context) = File(dir(c), "history.json")
    private fun curFile(c: Context) = File(dir(c), "current.json")

    @Synchronized
    private fun load(c: Context) {
        // The flag is set before reading, so a missing or corrupt file is not retried; read errors
        // leave the list or current empty.
        if (loaded) return
        loaded = true
        try {
            val arr = JSONArray(histFile(c).readText())
            for (i in 0 until arr.length()) sessions.add(Session.fromJson(arr.getJSONObject(i)))
        } catch (_: Exception) {}
        try {
            current = Session.fromJson(JSONObject(curFile(c).readText()))
            // Resuming from the stored end makes the first new sample's dt count from the last
            // saved time, capped at 60 s.
            lastSample = current!!.end
        } catch (_: Exception) {}
    }

    /** Alle gespeicherten Vorgaenge, neueste zuerst (laufender zuerst). */
    @Synchronized
    fun all(c: Context): List<Session> {
        load(c)
        return listOfNotNull(current) + sessions.sortedByDescending { it.start }
    }

    /** Wird bei jeder Messung mit dem aktuellen Reading aufgerufen. */
    @Synchronized
    fun sample(c: Context, r: Reading, now: Long = System.currentTimeMillis()) {
        load(c)
        var s = current
        // Any non-charging reading closes the running session right away.
        if (!r.charging) {
            if (s != null) finish(c)
            return
        }
        // Pause ueber GAP_MS oder Kabelwechsel beendet die Session.
        if (s != null && (now - s.end > GAP_MS || s.plugged != r.plugged)) {
            finish(c); s = null
        }
        if (s == null) {
            s = Session(now, now, r.levelPct, r.levelPct, r.plugged).also {
                current = it; lastSample = now
                it.points.add(HPoint(0, r.watts, r.levelPct))
            }
        }
        // Zwischen zwei Messungen hoechstens 60 s anrechnen, damit ein
        // langes App-Schlafen die Energie nicht aufblaeht.
        val dt = (now - lastSample).coerceIn(0, 60_000L)
        // Watts times milliseconds divided by 3.6e6 gives watt-hours, e.g. 10 W for 60,000 ms adds
        // about 0.1667 Wh.
        s.wh += r.watts * dt / 3.6e6
        s.measuredMs += dt
        lastSample = now
        s.end = now; s.endPct = r.levelPct; s.maxW = maxOf(s.maxW, r.watts)
        s.maxTemp = maxOf(s.maxTemp, r.tempC)

        val rel = ((now - s.start) / 1000).toInt()
        // A point is added once at least 60 s have passed since the last point's second, e.g.
        // after a point at 120 only from rel 180 on; with no points, -60 lets the first check
        // pass.
        if (rel - (s.points.lastOrNull()?.sec ?: -POINT_EVERY_S) >= POINT_EVERY_S
            && s.points.size < MAX_POINTS) s.points.add(HPoint(rel, r.watts, r.levelPct))

        checkAlarm(c, s, r)

        // The running session is written and the UI notified at most about once a minute, not on
        // every sample.
        if (now - lastSave > 60_000) { saveCurrent(c); lastSave = now; version.intValue++ }
    }

    /** Beendet den laufenden Vorgang; zu kurze Vorgaenge werden verworfen. */
    @Synchronized
    fun finish(c: Context) {
        load(c)
        val s = current ?: return
        current = null
        runCatching { curFile(c).delete() }
        // Only sessions whose durationMs reaches two minutes are kept; shorter ones are discarded,
        // while current.json is deleted either way.
        if (s.durationMs >= MIN_SESSION_MS) {
            sessions.add(s)
            // Removes the oldest session by start time until 50 remain.
            while (sessions.size > MAX_SESSIONS) sessions.minByOrNull { it.start }?.let { sessions.remove(it) }
            saveAll(c)
        }
        version.intValue++
    }

    @Synchronized
    fun delete(c: Context, s: Session) {
        load(c)
        // Uses identity comparison; deleting the running session also removes its file so it is
        // not loaded on a later start.
        if (s === current) { current = null; runCatching { curFile(c).delete() } }
        sessions.remove(s)
        saveAll(c)
        version.intValue++
    }

    @Synchronized
    fun clear(c: Context) {
        load(c); sessions.clear(); saveAll(c); version.intValue++
    }

    private fun saveAll(c: Context) {
        runCatching {
            histFile(c).writeText(JSONArray().apply { sessions.forEach { put(it.toJson()) } }.toString())
        }
    }

    private fun saveCurrent(c: Context) {
        current?.let { runCatching { curFile(c).writeText(it.toJson().toString()) } }
    }

    // --- Alarm bei Ladestand --------------------------------------------

    private fun checkAlarm(c: Context, s: Session, r: Reading) {
        val p = Prefs.get(c)
        // Each session raises the alarm at most once, tracked by its alarmed flag.
        if (!p.alarmOn || s.alarmed) return
        // Nur echte Ueberschreitung waehrend des Vorgangs, nicht das
        // erste Antreffen bei einem schon vollen Handy.
        if (s.startPct >= p.alarmLevel) { s.alarmed = true; return }
        if (r.levelPct < p.alarmLevel) return
        s.alarmed = true
        runCatching {
            val nm = c.getSystemService(NotificationManager::class.java)
            // The channel is built on every alarm; creating a channel that already exists keeps
            // the user's settings for it.
            val ch = NotificationChannel(
                ALARM_CHANNEL, "Ladestand-Alarm",
                NotificationManager.IMPORTANCE_HIGH,
            ).apply {
                description = "Meldet, wenn der eingestellte Ladestand erreicht ist"
                setSound(
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                    AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build(),
                )
                enableVibration(true)
            }
            nm.createNotificationChannel(ch)
            val n = Notification.Builder(c, ALARM_CHANNEL)
                .setSmallIcon(R.drawable.ic_stat)
                .setContentTitle("Ladestand ${r.levelPct} % erreicht")
                .setContentText("Charge Monitor: Alarm bei ${p.alarmLevel} %")
                .setAutoCancel(true)
                .build()
            // The fixed notification id 2 means a later alarm replaces an earlier one that is
            // still shown.
            nm.notify(2, n)
        }
    }

    private const val ALARM_CHANNEL = "alarm"
}
