package de.jalravio.ladeleistung

import android.content.Context
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import java.util.Calendar

/** Schlanke Settings-Schicht (Compose-State als Quelle → UI reagiert sofort). */
class Prefs private constructor(ctx: Context) {
    /**
     * Each setter updates the Compose state first and then persists under the key that the
     * matching initial read uses.
     */
    private val sp = ctx.getSharedPreferences("charge_monitor", Context.MODE_PRIVATE)

    private val _unit     = mutableIntStateOf(sp.getInt("unit", 0))
    private val _interval = mutableIntStateOf(sp.getInt("interval", 500))
    private val _wiredMax = mutableIntStateOf(sp.getInt("wiredMax", 50))
    private val _qiMax    = mutableIntStateOf(sp.getInt("qiMax", 20))
    private val _tempWarn = mutableIntStateOf(sp.getInt("tempWarn", 40))
    private val _keepOn   = mutableStateOf(sp.getBoolean("keepOn", true))
    private val _dim      = mutableIntStateOf(sp.getInt("standbyDim2", 10))
    private val _night     = mutableStateOf(sp.getBoolean("nightMode", true))
    private val _nightDim  = mutableIntStateOf(sp.getInt("nightDim", 1))
    private val _adminAsked = mutableStateOf(sp.getBoolean("adminAsked", false))
    private val _quickAlways = mutableStateOf(sp.getBoolean("quickAlways", false))
    // Pause: pausedAt != 0 ⇒ Überwachung pausiert; pausedLevel ist das beim
    // Pausieren gemerkte Ladeniveau.
    private val _pausedAt   = mutableStateOf(sp.getLong("pausedAt", 0L))
    /**
     * This is plain storage, not Compose state, so the UI does not observe it. unpause() leaves it
     * unchanged, and it is only read while paused.
     */
    private var pausedLevel = sp.getInt("pausedLevel", 0)
    private val _shift    = mutableStateOf(sp.getBoolean("pixelShift", true))
    // Standby-Anzeige; Standardwert aus der älteren Einstellung "standbyClock"
    private val _clockStyle = mutableIntStateOf(
        sp.getInt("clockStyle", if (sp.getBoolean("standbyClock", true)) 1 else 0))
    private val _clockSec = mutableStateOf(sp.getBoolean("clockSeconds", false))
    private val _ringSize = mutableIntStateOf(sp.getInt("standbyRing", 190))
    private val _autoScale = mutableStateOf(sp.getBoolean("autoScale", false))
    private val _ticks    = mutableStateOf(sp.getBoolean("scaleLabels", true))
    // Automatik: App beim Anstecken von selbst starten
    private val _auto     = mutableStateOf(sp.getBoolean("autoStart", false))
    private val _autoPaused = mutableStateOf(sp.getBoolean("autoPaused", false))
    private val _autoStandby = mutableStateOf(sp.getBoolean("autoStandby", true))
    private val _alarmOn    = mutableStateOf(sp.getBoolean("alarmOn", false))
    private val _alarmLevel = mutableIntStateOf(sp.getInt("alarmLevel", 80))
    // Nutzungsbedingungen/Haftungsausschluss wurden bestätigt (App-Voraussetzung)
    private val _accepted = mutableStateOf(sp.getBoolean("disclaimer", false))

    var unit: UnitMode
        get() = UnitMode.entries[_unit.intValue]
        set(v) { _unit.intValue = v.ordinal; sp.edit().putInt("unit", v.ordinal).apply() }
    var intervalMs: Int
        get() = _interval.intValue
        set(v) { _interval.intValue = v; sp.edit().putInt("interval", v).apply() }
    var wiredMax: Int
        get() = _wiredMax.intValue
        set(v) { _wiredMax.intValue = v; sp.edit().putInt("wiredMax", v).apply() }
    var qiMax: Int
        get() = _qiMax.intValue
        set(v) { _qiMax.intValue = v; sp.edit().putInt("qiMax", v).apply() }
    var tempWarn: Int
        get() = _tempWarn.intValue
        set(v) { _tempWarn.intValue = v; sp.edit().putInt("tempWarn", v).apply() }
    var keepScreenOn: Boolean
        get() = _keepOn.value
        set(v) { _keepOn.value = v; sp.edit().putBoolean("keepOn", v).apply() }
    /** Helligkeit im Standby in %. */
    var standbyBrightness: Int
        get() = _dim.intValue
        set(v) { _dim.intValue = v; sp.edit().putInt("standbyDim2", v).apply() }
    /** Nachtmodus im Standby (22:00–6:00, siehe [isNight]). */
    var nightMode: Boolean
        get() = _night.value
        set(v) { _night.value = v; sp.edit().putBoolean("nightMode", v).apply() }
    /** Helligkeit im Nachtmodus in %. */
    var nightBrightness: Int
        get() = _nightDim.intValue
        set(v) { _nightDim.intValue = v; sp.edit().putInt("nightDim", v).apply() }
    /** Berechtigung schon einmal per Dialog angefragt. */
    var adminAsked: Boolean
        get() = _adminAsked.value
        set(v) { _adminAsked.value = v; sp.edit().putBoolean("adminAsked", v).apply() }
    var quickAlways: Boolean
        get() = _quickAlways.value
        set(v) { _quickAlways.value = v; sp.edit().putBoolean("quickAlways", v).apply() }

    // --- Pause ----------------------------------------------------------
    /** Überwachung pausiert. */
    val paused: Boolean get() = _pausedAt.value != 0L

    /** Überwachung pausieren und das Ladeniveau [level] % merken. */
    fun pause(level: Int) {
        _pausedAt.value = System.currentTimeMillis()
        pausedLevel = level
        // The in-memory state changes first and apply() writes to disk asynchronously, so the UI
        // updates before the write finishes.
        sp.edit().putLong("pausedAt", _pausedAt.value).putInt("pausedLevel", level).apply()
    }

    /** Pause beenden. */
    fun unpause() {
        // When not paused this returns early, so no redundant write happens.
        if (!paused) return
        _pausedAt.value = 0L
        sp.edit().putLong("pausedAt", 0L).apply()
    }

    /** Pause bleibt nur, solange geladen wird, der Akku nicht unter das gemerkte
     *  Niveau fällt und höchstens 12 h vergangen sind; sonst endet sie. */
    fun checkPause(r: Reading) {
        if (!paused) return
        // The pause ends when charging stops, when the level drops below the level stored at pause
        // time, or when it times out. A level at or above the stored one keeps it.
        val stillValid = r.charging && r.levelPct >= pausedLevel &&
            System.currentTimeMillis() - _pausedAt.value <= 12 * 3600_000L
        if (!stillValid) unpause()
    }

    /** Gerade Nachtmodus (22:00–6:00)? */
    fun isNight(): Boolean {
        val h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        // The night range crosses midnight, so it needs OR. It covers hours 22–23 and 0–5, and
        // 6:00 is already day.
        return nightMode && (h >= 22 || h < 6)
    }

    /** Effektive Standby-Helligkeit inkl. Nachtmodus, 0.01–1.0 fürs Fenster. */
    fun effectiveStandbyBrightness(): Float {
        val pct = if (isNight()) nightBrightness else standbyBrightness
        // Clamping keeps the window brightness between 0.01 and 1.0. A stored 0 gives 0.01, 10
        // gives 0.1, and 150 gives 1.0.
        return pct.coerceIn(1, 100) / 100f
    }
    /** Pixel-Shift: kleine periodische Bildverschiebung gegen Einbrennen (OLED). */
    var pixelShift: Boolean
        get() = _shift.value
        set(v) { _shift.value = v; sp.edit().putBoolean("pixelShift", v).apply() }
    /** Standby-Anzeigestil. */
    var clockStyle: Int
        get() = _clockStyle.intValue
        set(v) { _clockStyle.intValue = v; sp.edit().putInt("clockStyle", v).apply() }
    /** Anzeige mit Sekunden. */
    var clockSeconds: Boolean
        get() = _clockSec.value
        set(v) { _clockSec.value = v; sp.edit().putBoolean("clockSeconds", v).apply() }
    /** Standby-Ring-Größe. */
    var standbyRingSize: Int
        get() = _ringSize.intValue
        set(v) { _ringSize.intValue = v; sp.edit().putInt("standbyRing", v).apply() }
    /** Ring-Skala automatisch der Leistung anpassen (statt fester Grenze). */
    var autoScale: Boolean
        get() = _autoScale.value
        set(v) { _autoScale.value = v; sp.edit().putBoolean("autoScale", v).apply() }
    /** Skalenbeschriftung am Ring anzeigen. */
    var scaleLabels: Boolean
        get() = _ticks.value
        set(v) { _ticks.value = v; sp.edit().putBoolean("scaleLabels", v).apply() }

    /** Skalen-Maximum für den Ring: feste Grenze (kabellos/kabelgebunden)
     *  oder — mit Auto-Skala — die kleinste Stufe aus [AUTO_STEPS], die die
     *  aktuelle Leistung bzw. Spitze plus 20 % fasst (sonst die größte). */
    fun scaleFor(r: Reading, peak: Float): Float {
        // The fixed limit depends only on the wireless plug type. Every other source, including
        // USB and dock, uses wiredMax.
        val max = if (r.wireless) qiMax.toFloat() else wiredMax.toFloat()
        if (!autoScale) return max
        // For example, peak 18 W and current 12 W give 18 * 1.2 = 21.6, so the step is 25. When
        // the reference is above 120, the last step, 120, is used.
        val ref = maxOf(peak, r.watts) * 1.2f
        return AUTO_STEPS.firstOrNull { it >= ref } ?: AUTO_STEPS.last()
    }
    /** Automatik an? */
    var autoStart: Boolean
        get() = _auto.value
        set(v) { _auto.value = v; sp.edit().putBoolean("autoStart", v).apply() }

    /** Von der Automatik pausierter Dienst; wird beim Öffnen der App aufgehoben. */
    var autoPaused: Boolean
        get() = _autoPaused.value
        set(v) { _autoPaused.value = v; sp.edit().putBoolean("autoPaused", v).apply() }

    /** Überwachungsdienst soll laufen?  Automatik an und nicht pausiert. */
    val watchActive: Boolean get() = autoStart && !autoPaused

    /** Automatik-Anstecken schaltet in den Standby? */
    var autoStandby: Boolean
        get() = _autoStandby.value
        set(v) { _autoStandby.value = v; sp.edit().putBoolean("autoStandby", v).apply() }
    /** Alarm an? */
    var alarmOn: Boolean
        get() = _alarmOn.value
        set(v) { _alarmOn.value = v; sp.edit().putBoolean("alarmOn", v).apply() }
    /** Ladeniveau (%) für den Alarm. */
    var alarmLevel: Int
        get() = _alarmLevel.intValue
        set(v) { _alarmLevel.intValue = v; sp.edit().putInt("alarmLevel", v).apply() }

    /** Nutzungsbedingungen/Haftungsausschluss bestätigt (Voraussetzung für die App). */
    var disclaimerAccepted: Boolean
        get() = _accepted.value
        set(v) { _accepted.value = v; sp.edit().putBoolean("disclaimer", v).apply() }

    companion object {
        // Skalenstufen für die Auto-Skala
        val AUTO_STEPS = listOf(5f, 10f, 15f, 20f, 25f, 30f, 40f, 50f, 65f, 80f, 100f, 120f)

        @Volatile private var inst: Prefs? = null
        fun get(ctx: Context): Prefs =
            inst ?: synchronized(this) {
                // Double-checked locking gives one instance per process. The application context
                // is kept so the singleton never holds on to an Activity.
                inst ?: Prefs(ctx.applicationContext).also { inst = it }
            }
    }
}
