package de.jalravio.ladeleistung

import android.app.Activity
import android.content.res.Configuration
import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

const val DISCLAIMER = "Charge Monitor zeigt, was das Gerät über Akku und Ladestrom meldet. Alle Werte " +
  "sind Schätzungen ohne Gewähr; manche Geräte melden den Strom ungenau oder gar nicht. " +
  "Die Nutzung erfolgt auf eigene Gefahr."

/** Wurzel der Oberfläche: erst der Haftungsausschluss, dann die Bildschirme. */
@Composable
fun App(prefs: Prefs) {
  MaterialTheme(colorScheme = darkColorScheme(primary = Neon, onPrimary = BgBottom, secondary = Mint)) {
    Box(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(BgTop, BgBottom)))) {
      if (prefs.disclaimerAccepted) Screens(prefs) else Disclaimer { prefs.disclaimerAccepted = true }
    }
  }
}

@Composable
private fun Disclaimer(onAccept: () -> Unit) {
  Column(
    Modifier.fillMaxSize().safeDrawingPadding().padding(24.dp),
    verticalArrangement = Arrangement.Center,
    horizontalAlignment = Alignment.CenterHorizontally,
  ) {
    Text("Hinweis", color = Neon, fontSize = 24.sp)
    Spacer(Modifier.height(16.dp))
    Text(DISCLAIMER, color = Color.White, fontSize = 15.sp, lineHeight = 22.sp)
    Spacer(Modifier.height(24.dp))
    PillButton("Verstanden", primary = true, onClick = onAccept)
  }
}

@Composable
private fun Screens(prefs: Prefs) {
  val ctx = LocalContext.current
  val live = rememberLive(prefs)
  var screen by rememberSaveable { mutableStateOf(Screen.MAIN) }
  val toMain = { screen = Screen.MAIN }
  BackHandler(screen != Screen.MAIN, toMain)
  val view = LocalView.current
  SideEffect { view.keepScreenOn = prefs.keepScreenOn }
  // Tägliche Update-Prüfung beim Start.
  LaunchedEffect(Unit) {
    Update.load(ctx)
    if (Update.due() && Update.check(ctx) && Update.available(ctx)) Update.showDialog = true
  }
  // Auto-Standby: von der Automatik geöffnet, beim Laden 1 Minute ohne Berührung.
  var touches by remember { mutableIntStateOf(0) }
  LaunchedEffect(screen, touches, live.reading.charging, prefs.autoStandby, AppState.autoLaunched.value) {
    if (screen == Screen.MAIN && AppState.autoLaunched.value && prefs.autoStandby && live.reading.charging) {
      delay(60_000)
      screen = Screen.STANDBY
    }
  }
  Box(
    Modifier.fillMaxSize().pointerInput(Unit) {
      awaitPointerEventScope { while (true) { awaitPointerEvent(PointerEventPass.Initial); touches++ } }
    },
  ) {
    when (screen) {
      Screen.MAIN ->
        if (LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE) FullChart(live, prefs)
        else MainScreen(live, prefs) { screen = it }
      Screen.STANDBY -> StandbyScreen(live, prefs, toMain)
      Screen.SETTINGS -> SettingsScreen(prefs, { screen = Screen.STANDBY }, toMain)
      Screen.HISTORY -> HistoryScreen(toMain)
      Screen.HELP -> HelpScreen(toMain)
      Screen.INFO -> InfoScreen(toMain)
    }
  }
  if (Update.showDialog) {
    AlertDialog(
      onDismissRequest = { Update.showDialog = false },
      title = { Text("Update verfügbar") },
      text = { Text("Version ${Update.latest} ist erschienen (installiert: ${ctx.appVersion()}).") },
      confirmButton = { TextButton({ Update.showDialog = false; Update.openDownload(ctx) }) { Text("Herunterladen") } },
      dismissButton = { TextButton({ Update.showDialog = false }) { Text("Später") } },
    )
  }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun MainScreen(live: LiveState, prefs: Prefs, go: (Screen) -> Unit) {
  val r = live.reading
  Column(
    Modifier.fillMaxSize().safeDrawingPadding().verticalScroll(rememberScrollState()).padding(20.dp),
    verticalArrangement = Arrangement.spacedBy(14.dp),
    horizontalAlignment = Alignment.CenterHorizontally,
  ) {
    SourceChip(r)
    Gauge(r, prefs.scaleFor(r, live.peak), labels = prefs.scaleLabels)
    remainText(live)?.let { Text(it, color = Neon, fontSize = 14.sp) }
    if (!r.supported) NoticeChip("Das Gerät meldet keinen Ladestrom", Warn) {}
    if (prefs.paused) NoticeChip("Überwachung pausiert · tippen zum Fortsetzen", Mint) { prefs.unpause() }
    else if (r.charging && prefs.autoStart) NoticeChip("Überwachung pausieren", TextDim) { prefs.pause(r.levelPct) }
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
      Stat("Spannung", fmt("%.2f V", r.voltageMv / 1000f), Modifier.weight(1f))
      Stat("Strom", fmt("%.2f A", r.currentA), Modifier.weight(1f))
    }
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
      Stat("Ladestand", "${r.levelPct} %", Modifier.weight(1f))
      Stat("Temperatur", fmt("%.1f °C", r.tempC), Modifier.weight(1f), warning = r.tempC >= prefs.tempWarn)
    }
    Sparkline(live)
    FlowRow(
      horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
      verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
      PillButton("Standby", primary = true) { go(Screen.STANDBY) }
      PillButton("Verlauf") { go(Screen.HISTORY) }
      PillButton("Einstellungen") { go(Screen.SETTINGS) }
      PillButton("Hilfe") { go(Screen.HELP) }
      PillButton("Info") { go(Screen.INFO) }
    }
  }
}

@Composable
private fun StandbyScreen(live: LiveState, prefs: Prefs, onWake: () -> Unit) {
  val ctx = LocalContext.current
  val window = (ctx as Activity).window
  DisposableEffect(Unit) {
    AppState.standbySince.longValue = System.currentTimeMillis()
    onDispose { window.brightness(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE) }
  }
  // Ein Tippen zeigt die Schnellleiste für weitere 45 s.
  Box(Modifier.fillMaxSize().pointerInput(Unit) { detectTapGestures { AppState.standbySince.longValue = System.currentTimeMillis() } }) {
    StandbyDisplay(live, prefs, onBrightness = { window.brightness(it) }, onWake = onWake)
    if (rememberQuickVisible(prefs)) {
      Box(Modifier.align(Alignment.TopCenter).safeDrawingPadding().padding(top = 16.dp)) {
        PillButton("Display aus") {
          // Ohne Adminrechte wird nur beim ersten Mal danach gefragt.
          if (!Sleep.lockNow(ctx) && !prefs.adminAsked) {
            prefs.adminAsked = true
            Sleep.requestAdmin(ctx)
          }
        }
      }
    }
  }
}

@Composable
private fun Page(title: String, onBack: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
  Column(Modifier.fillMaxSize().safeDrawingPadding().verticalScroll(rememberScrollState()).padding(20.dp)) {
    Row(verticalAlignment = Alignment.CenterVertically) {
      Text(title, color = Color.White, fontSize = 24.sp, modifier = Modifier.weight(1f))
      PillButton("Zurück", onClick = onBack)
    }
    Spacer(Modifier.height(8.dp))
    content()
  }
}

@Composable
private fun Section(title: String) =
  Text(title.uppercase(), color = Neon, fontSize = 12.sp, letterSpacing = 1.5.sp, modifier = Modifier.padding(top = 18.dp, bottom = 4.dp))

@Composable
private fun SettingsScreen(prefs: Prefs, onStandby: () -> Unit, onBack: () -> Unit) {
  val ctx = LocalContext.current
  val adminTick = remember { mutableIntStateOf(0) }
  val adminOn = remember(adminTick.intValue, AppState.resumeTick.intValue) { Sleep.canLockNow(ctx) }
  Page("Einstellungen", onBack) {
    Section("Messung")
    ChoiceRow("Stromeinheit", UnitMode.entries.map { it.label to it }, prefs.unit) { prefs.unit = it }
    ChoiceRow(
      "Messintervall",
      listOf("250 ms" to 250, "500 ms" to 500, "1 s" to 1000, "2 s" to 2000),
      prefs.intervalMs,
    ) { prefs.intervalMs = it }
    Section("Skala")
    with(SettingsScaleBlock(prefs)) { invoke() }
    Section("Temperatur")
    with(SettingsTempBlock(prefs)) { invoke() }
    Section("Standby")
    with(SettingsDisplayBlock(prefs, adminOn, ctx, onStandby, adminTick)) { invoke() }
    Section("Automatik")
    with(SettingsStandbyBlock(prefs)) { invoke() }
    Section("Alarm")
    with(SettingsAlarmBlock(prefs)) { invoke() }
  }
}

@Composable
private fun HistoryScreen(onBack: () -> Unit) {
  val ctx = LocalContext.current
  val sessions = remember(History.version.intValue) { History.all(ctx) }
  var confirm by remember { mutableStateOf(false) }
  Page("Verlauf", onBack) {
    if (sessions.isEmpty()) Text("Noch keine Ladevorgänge aufgezeichnet.", color = TextDim, fontSize = 15.sp)
    else PillButton("Alle löschen") { confirm = true }
    sessions.forEach { SessionCard(it, it === History.current) { History.delete(ctx, it) } }
  }
  if (confirm) {
    AlertDialog(
      onDismissRequest = { confirm = false },
      title = { Text("Verlauf löschen?") },
      text = { Text("Alle gespeicherten Ladevorgänge werden entfernt.") },
      confirmButton = { TextButton({ History.clear(ctx); confirm = false }) { Text("Löschen") } },
      dismissButton = { TextButton({ confirm = false }) { Text("Abbrechen") } },
    )
  }
}

@Composable
private fun SessionCard(s: Session, running: Boolean, onDelete: () -> Unit) {
  Column(
    Modifier.padding(top = 12.dp).fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(CardBg).padding(14.dp),
  ) {
    Row(verticalAlignment = Alignment.CenterVertically) {
      Text(
        SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.GERMANY).format(Date(s.start)) + if (running) " · läuft" else "",
        color = Color.White,
        fontSize = 16.sp,
        modifier = Modifier.weight(1f),
      )
      PillButton("Entfernen", onClick = onDelete)
    }
    Text("${s.sourceText} · ${fmtDuration(s.durationMs)} · ${s.startPct} → ${s.endPct} %", color = Mint, fontSize = 14.sp)
    Text(fmt("%.1f Wh · Ø %.1f W · max %.1f W · %.1f °C", s.wh, s.avgW, s.maxW, s.maxTemp), color = TextDim, fontSize = 13.sp)
    Spacer(Modifier.height(8.dp))
    // Leistung über die Zeit, ein Punkt pro Minute.
    Canvas(Modifier.fillMaxWidth().height(60.dp)) {
      if (s.points.size < 2) return@Canvas
      val maxW = s.points.maxOf { it.w }.coerceAtLeast(1f)
      val maxSec = s.points.last().sec.coerceAtLeast(1)
      val path = Path()
      s.points.forEachIndexed { i, p ->
        val x = p.sec.toFloat() / maxSec * size.width
        val y = size.height - p.w / maxW * size.height
        if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
      }
      drawPath(path, Neon, style = Stroke(2.dp.toPx()))
    }
  }
}

@Composable
private fun InfoScreen(onBack: () -> Unit) {
  val ctx = LocalContext.current
  val scope = rememberCoroutineScope()
  Page("Info", onBack) {
    Text("Charge Monitor", color = Neon, fontSize = 20.sp)
    Text("Version ${ctx.appVersion()}", color = TextDim, fontSize = 15.sp)
    Section("Updates")
    SwitchRow("Automatisch prüfen", "Einmal am Tag nach einer neuen Version suchen", Update.auto) { Update.setAuto(ctx, it) }
    PillButton(if (Update.busy) "Prüfe …" else "Jetzt prüfen", primary = true) {
      scope.launch { if (Update.check(ctx) && Update.available(ctx)) Update.showDialog = true }
    }
    val status = when {
      Update.busy -> "Suche nach einer neuen Version …"
      Update.failed -> "Prüfung fehlgeschlagen"
      Update.available(ctx) -> "Neue Version ${Update.latest} verfügbar"
      Update.lastCheck != 0L -> "Die App ist aktuell"
      else -> null
    }
    status?.let { Text(it, color = Mint, fontSize = 15.sp) }
    Update.lastText().takeIf { it.isNotEmpty() }?.let { Text("Zuletzt geprüft: $it", color = TextDim, fontSize = 13.sp) }
    Spacer(Modifier.height(8.dp))
    PillButton("Projektseite") { Update.openPage(ctx) }
    Section("Hinweis")
    Text(DISCLAIMER, color = TextDim, fontSize = 13.sp, lineHeight = 18.sp)
  }
}

private val HELP = listOf(
  "Hauptanzeige" to "Der Ring zeigt die Ladeleistung in Watt aus Spannung und Strom des Akkus, darunter " +
    "die geschätzte Restladezeit, Spannung, Strom, Ladestand, Temperatur und den Verlauf der letzten 60 " +
    "Sekunden. Quer gehalten zeigt die App den Verlauf als großes Diagramm.",
  "Standby" to "Eine abgedunkelte Uhr mit Ring für den Nachttisch. Helligkeit, Nachtmodus, Uhr und " +
    "Einbrennschutz stellst du in den Einstellungen ein. Antippen blendet „Display aus“ ein, der Balken " +
    "unten führt zurück. Als Bildschirmschoner zeigt Android dieselbe Anzeige.",
  "Automatik" to "Ist sie an, öffnet sich die App beim Anstecken des Ladegeräts von selbst und wechselt " +
    "nach einer Minute ohne Bedienung in den Standby. „Überwachung pausieren“ setzt sie für den " +
    "laufenden Ladevorgang aus. Die App-Verknüpfungen und die Broadcasts de.jalravio.ladeleistung.PAUSE " +
    "und de.jalravio.ladeleistung.RESUME pausieren sie und nehmen sie wieder auf.",
  "Verlauf" to "Jeder Ladevorgang ab zwei Minuten wird mit Dauer, Ladestand, Energie, Leistung und " +
    "Temperatur gespeichert. Einzelne Vorgänge oder den ganzen Verlauf kannst du löschen.",
  "Alarm" to "Meldet einmal je Ladevorgang, wenn der Akku den eingestellten Ladestand erreicht.",
)

@Composable
private fun HelpScreen(onBack: () -> Unit) {
  Page("Hilfe", onBack) {
    HELP.forEach { (title, text) ->
      Section(title)
      Text(text, color = Color.White, fontSize = 15.sp, lineHeight = 21.sp)
    }
  }
}
