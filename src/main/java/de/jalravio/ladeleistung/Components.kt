/*
 * Compose building blocks for a charging monitor: a shared color palette, a German-locale
 * formatter, chips, a ring gauge, stat tiles, a compact sparkline and a full-screen chart, a
 * standby screen and an analog clock. They all draw from a LiveState (current reading, watt
 * history, peak, buffer capacity) and from Prefs, and none of them keeps any data of its own
 * beyond animation and timer state. StandbyDisplay combines Gauge, AnalogClock and
 * rememberQuickVisible, and it reports brightness changes back to its caller through a callback.
 * Sparkline and FullChart both space samples by the buffer capacity and anchor the newest sample
 * at the right edge, so a partly filled buffer grows in from the right.
 */
package de.jalravio.ladeleistung

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.animateIntAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random
import kotlinx.coroutines.delay

/** Akzentfarben und Hintergrund der App – an einer Stelle gepflegt. */
val BgTop = Color(0xFF0B2A1A)
val BgBottom = Color(0xFF020805)
val Neon = Color(0xFF2BE38A)
val Mint = Color(0xFF7CFFB8)
val Deep = Color(0xFF0F5C36)
/**
 * Shared card background, used by SourceChip when not charging, by Stat when not warning, and by
 * Sparkline.
 */
val CardBg = Color(0x1A7CFFB8)
val TextDim = Color(0xFF8FBFA4)
val Warn = Color(0xFFFFB347)

/**
 * All number output goes through the German locale, so decimals get a comma: fmt("%.1f", 12.34f)
 * yields "12,3".
 */
fun fmt(pattern: String, vararg a: Any?): String = String.format(Locale.GERMANY, pattern, *a)

/** Ladequellen-Badge – weich eingeblendet statt aufzuploppen. Bei voller
 *  Batterie mit „· voll" markiert. */
@Composable
fun SourceChip(r: Reading) {
  // The " · voll" suffix needs both flags, so a full battery that is unplugged shows only the
  // plain source text.
  val text = if (r.full && r.charging) "${r.sourceText} · voll" else r.sourceText
  // The crossfade is keyed only on the label string, so it runs just when the text changes; the
  // color and background inside read the outer reading's charging flag, not the animated state.
  AnimatedContent(
    targetState = text,
    transitionSpec = { fadeIn(tween(400)) togetherWith fadeOut(tween(400)) },
    label = "source",
  ) { t ->
    Text(
      t,
      color = if (r.charging) Mint else TextDim,
      fontSize = 16.sp,
      modifier = Modifier
        .clip(RoundedCornerShape(50))
        .background(if (r.charging) Deep.copy(alpha = .55f) else CardBg)
        .padding(horizontal = 16.dp, vertical = 6.dp),
    )
  }
}

/** Animiertes Ring-Messgerät mit Watt-Anzeige in der Mitte. */
@Composable
fun Gauge(
  r: Reading,
  scale: Float,
  size: Int = 270,
  dim: Boolean = false,
  labels: Boolean = true,
) {
  // Skalenende sanft nachführen.
  val max by animateFloatAsState(scale, tween(800), label = "max")
  // Fill fraction is the watts divided by the animated scale end, clamped to 0..1: 15 W against a
  // scale of 30 gives 0.5, drawn as 135° of the 270° arc. When not charging, the target is 0, so
  // the arc springs back to empty.
  val sweep by animateFloatAsState(
    if (r.charging) (r.watts / max).coerceIn(0f, 1f) else 0f,
    spring(dampingRatio = 0.8f, stiffness = 60f),
    label = "sweep",
  )
  // Animated value for the center text; it eases to 0 when charging stops, although the text then
  // shows a dash instead.
  val watts by animateFloatAsState(
    if (r.charging) r.watts else 0f,
    tween(450),
    label = "watts",
  )
  // One infinite transition drives both the glow alpha, pulsing between 0.35 and 0.9 every 1.4 s
  // in both directions, and the dot angle, one linear turn every 6 s.
  val pulse = rememberInfiniteTransition(label = "pulse")
  val glow by pulse.animateFloat(
    0.35f,
    0.9f,
    infiniteRepeatable(tween(1400, easing = FastOutSlowInEasing), RepeatMode.Reverse),
    label = "glow",
  )
  // Umlaufwinkel des Energie-Punkts.
  val rot by pulse.animateFloat(
    0f,
    360f,
    infiniteRepeatable(tween(6000, easing = LinearEasing)),
    label = "rot",
  )
  // Every dimension and font is scaled against a 270 dp reference, so size 135 gives 0.5 and
  // halves stroke, padding and text.
  val scaleF = size / 270f
  Box(Modifier.size(size.dp), contentAlignment = Alignment.Center) {
    Canvas(Modifier.fillMaxSize()) {
      val stroke = 22.dp.toPx() * scaleF
      val half = stroke / 2
      // Insets the arc rectangle by half the stroke plus a 10 dp margin so the round caps stay
      // inside the canvas; at scale 1 the stroke is 22 dp and the inset 21 dp.
      val pad = half + 10.dp.toPx() * scaleF
      val arcSize = Size(this.size.width - pad * 2, this.size.height - pad * 2)
      val topLeft = Offset(pad, pad)
      // Grundring
      drawArc(
        Color(if (dim) 0x14FFFFFF else 0x22FFFFFF),
        135f,
        270f,
        false,
        topLeft,
        arcSize,
        style = Stroke(stroke, cap = StrokeCap.Round),
      )
      // Skalenmarkierungen
      if (labels) {
        // Tick radii lie inside the ring: r1 sits 5 dp inside the stroke's inner edge and r2 a
        // further 7 dp in. At 270 dp the stroke center is at 114 dp, r1 at 98 dp and r2 at 91 dp.
        val r1 = arcSize.width / 2 - half - 5.dp.toPx() * scaleF
        val r2 = r1 - 7.dp.toPx() * scaleF
        // Five ticks mark 0, 25, 50, 75 and 100 % of the scale at 135°, 202.5°, 270°, 337.5° and
        // 405°. With angles running clockwise from three o'clock, these go from lower left over
        // the top to lower right.
        for (i in 0..4) {
          val a = Math.toRadians((135f + 270f * i / 4f).toDouble())
          val c = cos(a).toFloat()
          val s = sin(a).toFloat()
          drawLine(
            Color(if (dim) 0x22FFFFFF else 0x44FFFFFF),
            Offset(center.x + r2 * c, center.y + r2 * s),
            Offset(center.x + c * r1, center.y + s * r1),
            1.5.dp.toPx() * scaleF,
            StrokeCap.Round,
          )
        }
      }
      // The filled arc, glow and orbiting dot exist only while charging; otherwise only the base
      // ring and ticks are drawn.
      if (r.charging) {
        // Glow
        if (!dim) {
          // The glow is a wider arc (2.2 times the stroke) whose alpha follows the pulse; dim mode
          // leaves it out.
          drawArc(
            Neon.copy(alpha = 0.25f * glow),
            135f,
            270f * sweep,
            false,
            topLeft,
            arcSize,
            style = Stroke(stroke * 2.2f, cap = StrokeCap.Round),
          )
        }
        // The sweep gradient wraps the full circle around the canvas center, so the colors that
        // show depend on how far the arc reaches.
        drawArc(
          brush = Brush.sweepGradient(listOf(Deep, Neon, Mint, Deep), center),
          startAngle = 135f,
          sweepAngle = 270f * sweep,
          useCenter = false,
          topLeft = topLeft,
          size = arcSize,
          style = Stroke(stroke, cap = StrokeCap.Round),
        )
        // Kreisender Energie-Punkt innerhalb des Rings
        val angle = Math.toRadians(rot.toDouble())
        // The dot orbits 1.4 strokes inside the stroke center line, at about 83 dp for a 270 dp
        // gauge, which keeps it inside the tick marks.
        val rr = this.size.minDimension / 2 - pad - 1.4f * stroke
        val dot = Mint.copy(alpha = if (dim) 0.4f else 0.7f)
        drawCircle(
          dot,
          radius = 4.dp.toPx() * scaleF,
          center = Offset(
            center.x + (cos(angle) * rr).toFloat(),
            center.y + (rr * sin(angle)).toFloat(),
          ),
        )
      }
    }
    // The number is formatted to one decimal with a German comma, for example "12,5", or shows a
    // dash when not charging.
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
      Text(
        if (r.charging) fmt("%.1f", watts) else "–",
        fontSize = (64 * scaleF).sp,
        fontWeight = FontWeight.Light,
        color = if (dim) Mint else Color.White,
      )
      Text(
        "Watt",
        fontSize = (18 * scaleF).sp,
        letterSpacing = 2.sp,
        color = Neon,
      )
    }
    if (labels) {
      // The labels are offset from the center in dp by 0.62 of the half size (about 84 dp at 270)
      // and pushed down a further 26 dp scaled, so they sit below the two open ends of the arc.
      val radius = 0.62f * (size / 2f)
      val labelColor = TextDim.copy(alpha = if (dim) 0.6f else 0.9f)
      Text(
        "0",
        color = labelColor,
        fontSize = (12 * scaleF).sp,
        modifier = Modifier.align(Alignment.Center).offset((-radius).dp, (26 * scaleF + radius).dp),
      )
      // The right label shows the animated scale end without decimals, so it counts along while
      // the scale adjusts.
      Text(
        fmt("%.0f W", max),
        color = labelColor,
        fontSize = (12 * scaleF).sp,
        modifier = Modifier.align(Alignment.Center).offset(radius.dp, (26 * scaleF + radius).dp),
      )
    }
  }
}

/** Eine Statistik-Kachel mit Beschriftung und Wert. */
@Composable
fun Stat(
  label: String,
  value: String,
  modifier: Modifier = Modifier,
  warning: Boolean = false,
) {
  // The warning flag swaps the whole tile, background, border and text, from the neon palette to
  // Warn.
  Column(
    modifier = modifier
      .clip(RoundedCornerShape(18.dp))
      .background(if (warning) Warn.copy(alpha = .12f) else CardBg)
      .border(1.dp, (if (warning) Warn else Neon).copy(alpha = .25f), RoundedCornerShape(18.dp))
      .padding(14.dp),
  ) {
    Text(label.uppercase(), fontSize = 11.sp, letterSpacing = 1.5.sp, color = if (warning) Warn else TextDim)
    Spacer(Modifier.height(4.dp))
    // Values longer than 8 characters drop to 18 sp and never wrap, so long strings stay on one
    // line in narrow tiles.
    Text(
      value,
      fontSize = if (value.length > 8) 18.sp else 22.sp,
      fontWeight = FontWeight.Medium,
      color = if (warning) Warn else Color.White,
      softWrap = false,
      maxLines = 1,
    )
  }
}

/** Ladeverlauf als Liniendiagramm mit Verlaufsfüllung. */
@Composable
fun Sparkline(live: LiveState) {
  // The history is treated as a list of watt samples, oldest first; both the average and the line
  // read from it.
  val history = live.history
  Column(
    Modifier
      .fillMaxWidth()
      .clip(RoundedCornerShape(18.dp))
      .background(CardBg)
      .border(1.dp, Neon.copy(alpha = .15f), RoundedCornerShape(18.dp))
      .padding(14.dp),
  ) {
    Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.Top) {
      Text("VERLAUF 60 S", fontSize = 11.sp, letterSpacing = 1.5.sp, color = TextDim)
      // Durchschnitt nur, solange wirklich geladen wird.
      if (live.reading.charging && history.isNotEmpty()) {
        // The average is the plain mean of the buffered samples, while max comes from the peak
        // held in LiveState and not from this buffer.
        Text(
          fmt("Ø %.1f W · max %.1f W", history.sum() / history.size, live.peak),
          fontSize = 11.sp,
          color = Mint,
        )
      }
    }
    Spacer(Modifier.height(8.dp))
    Canvas(Modifier.fillMaxWidth().height(70.dp)) {
      // A line needs at least two points; with fewer samples the canvas stays empty.
      if (history.size < 2) return@Canvas
      // Adds 15 % headroom above the highest sample, with a floor of 1 so an all-zero buffer does
      // not divide by zero: a 20 W peak puts the top at 23 W and the line at about 87 % height.
      val max = history.max().coerceAtLeast(1f) * 1.15f
      // Spacing comes from the buffer capacity, not the current sample count, so a point keeps its
      // width as the buffer fills: 60 slots on 300 px gives about 5.08 px.
      val stepX = size.width / (live.capacity - 1).coerceAtLeast(1)
      // Rechtsbündig zeichnen, damit die Linie „wächst".
      val offset = size.width - stepX * (history.size - 1)
      val line = Path()
      history.forEachIndexed { i, w ->
        val x = offset + i * stepX
        // Y is inverted because canvas y grows downward; a zero sample lies on the bottom edge.
        val y = size.height - (w / max) * size.height
        if (i == 0) line.moveTo(x, y) else line.lineTo(x, y)
      }
      // Closes the line down to the bottom right and back to the bottom under the first sample, so
      // the fill covers only the drawn span.
      val fill = Path().apply {
        addPath(line)
        lineTo(size.width, size.height)
        lineTo(offset, size.height)
        close()
      }
      drawPath(fill, Brush.verticalGradient(listOf(Neon.copy(alpha = .35f), Color.Transparent)))
      drawPath(line, Neon, style = Stroke(2.5.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round))
    }
  }
}

/** Standby-/Nachtanzeige: Uhr, Live-Wattzahl, Ladequelle, Akkubalken.
 *  Wandert bei aktivem PixelShift jede Minute um wenige Pixel. Die
 *  Schnellleiste am unteren Rand bleibt nach Standby-Beginn 45 s sichtbar,
 *  sofern sie nicht dauerhaft eingeblendet ist.
 */
@Composable
fun StandbyDisplay(
  live: LiveState,
  prefs: Prefs,
  modifier: Modifier = Modifier,
  onBrightness: (Float) -> Unit = {},
  onWake: (() -> Unit)? = null,
) {
  val reading = live.reading
  // The target pixel shift is animated over 3 s so the content glides instead of jumping.
  var shift by remember { mutableStateOf(IntOffset.Zero) }
  val sx by animateIntAsState(shift.x, tween(3000), label = "sx")
  val sy by animateIntAsState(shift.y, tween(3000), label = "sy")
  // Uhrzeit und Nachtmodus alle 5 s neu bewerten.
  var now by remember { mutableStateOf(Date()) }
  var night by remember { mutableStateOf(prefs.isNight()) }
  // Keyed on the pixelShift setting, so toggling it restarts the loop. Each minute it picks a new
  // offset of up to ±40 px horizontally and ±80 px vertically, or resets to zero when the setting
  // is off.
  LaunchedEffect(prefs.pixelShift) {
    while (true) {
      shift = if (prefs.pixelShift)
        IntOffset(Random.nextInt(-40, 41), Random.nextInt(-80, 81))
      else
        IntOffset.Zero
      delay(60_000)
    }
  }
  // Refreshes the time and night flag every 5 s, so a new minute appears on the clock within 5 s.
  LaunchedEffect(Unit) {
    while (true) {
      now = Date()
      night = prefs.isNight()
      delay(5_000)
    }
  }
  // Reports the effective standby brightness to the caller whenever the night flag or one of the
  // brightness prefs changes.
  LaunchedEffect(night, prefs.standbyBrightness, prefs.nightBrightness, prefs.nightMode) {
    onBrightness(prefs.effectiveStandbyBrightness())
  }
  val quickVisible = rememberQuickVisible(prefs)
  // At night, content alpha is halved on top of whatever screen brightness the callback sets.
  val brightnessLevel = if (night) 0.5f else 1f
  // The formatted clock is recomputed only when the time state changes.
  val clock = remember(now) { SimpleDateFormat("HH:mm", Locale.GERMANY).format(now) }
  val gaugeScale = prefs.scaleFor(reading, live.peak)

  Box(
    modifier
      .fillMaxSize()
      .background(Color.Black),
    contentAlignment = Alignment.Center,
  ) {
    Column(
      Modifier
        .offset { IntOffset(sx, sy) }
        .graphicsLayer { alpha = brightnessLevel },
      horizontalAlignment = Alignment.CenterHorizontally,
    ) {
      // Clock style 1 shows a digital clock, 2 an analog dial, and any other value shows no clock.
      when (prefs.clockStyle) {
        1 -> {
          // Digitaluhr
          Text(
            clock,
            color = TextDim,
            fontSize = 44.sp,
            fontWeight = FontWeight.Thin,
          )
          Spacer(Modifier.height(18.dp))
        }
        2 -> {
          AnalogClock(size = 120, seconds = prefs.clockSeconds)
          Spacer(Modifier.height(18.dp))
        }
        else -> {}
      }
      Gauge(reading, gaugeScale, size = prefs.standbyRingSize, dim = true, labels = prefs.scaleLabels)
      Spacer(Modifier.height(14.dp))
      Text(
        reading.sourceText + (if (reading.full && reading.charging) " · voll" else ""),
        color = Neon.copy(alpha = 0.8f),
        fontSize = 15.sp,
      )
      // The remaining-time text is hidden when the battery is full or at 100 %, and the "
      // (geschätzt)" suffix is dropped for the compact view.
      remainText(live)?.takeIf { !reading.full && reading.levelPct < 100 }?.let {
        Spacer(Modifier.height(4.dp))
        Text(it.removeSuffix(" (geschätzt)"), color = TextDim, fontSize = 13.sp, softWrap = false, maxLines = 1)
      }
      Spacer(Modifier.height(10.dp))
      // Akkubalken
      Box(
        Modifier.width(120.dp).height(6.dp).clip(RoundedCornerShape(50)).background(Color(0x22FFFFFF)),
      ) {
        // Fill width is the level fraction of the 120 dp track: 73 % gives about 87.6 dp.
        Box(Modifier.fillMaxHeight().fillMaxWidth(reading.levelPct / 100f).background(Neon.copy(alpha = 0.7f)))
      }
      Spacer(Modifier.height(6.dp))
      // The level and temperature line turns Warn once the temperature reaches the configured
      // threshold.
      Text(
        "${reading.levelPct} %  ·  " + fmt("%.1f °C", reading.tempC),
        color = if (reading.tempC >= prefs.tempWarn) Warn else TextDim,
        fontSize = 13.sp,
      )
    }
    // Schnellleiste am unteren Rand
    if (onWake != null) {
      // The quick bar exists only when a wake handler is given; it fades in within 400 ms and out
      // over 1.2 s.
      AnimatedVisibility(
        visible = quickVisible,
        modifier = Modifier
          .align(Alignment.BottomCenter)
          .windowInsetsPadding(WindowInsets.navigationBars)
          .padding(bottom = 28.dp),
        enter = fadeIn(tween(400)),
        exit = fadeOut(tween(1200)),
      ) {
        // The tap target is 96×36 dp, much taller than the 3 dp bar, so it is easy to hit.
        Box(
          Modifier.size(96.dp, 36.dp).clickable { onWake() },
          contentAlignment = Alignment.Center,
        ) {
          Box(
            Modifier
              .width(96.dp)
              .height(3.dp)
              .clip(RoundedCornerShape(50))
              .background(TextDim.copy(alpha = 0.55f)),
          )
        }
      }
    }
  }
}

/** Schnellleiste sichtbar: 45 s nach [AppState.standbySince] oder immer mit quickAlways. */
@Composable
fun rememberQuickVisible(prefs: Prefs): Boolean {
  // Reading the state value here makes a new standby start restart the timer effect below.
  val sinceWake = AppState.standbySince.longValue
  var quickVisible by remember { mutableStateOf(true) }
  // The effect shows the bar first, then hides it after whatever is left of 45 s: standby started
  // 30 s ago leaves 15 000 ms, and more than 45 s ago hides it at once. With quickAlways it stays
  // visible.
  LaunchedEffect(sinceWake, prefs.quickAlways) {
    quickVisible = true
    if (!prefs.quickAlways) {
      val left = 45_000L - (System.currentTimeMillis() - sinceWake)
      if (left > 0) delay(left)
      quickVisible = false
    }
  }
  return quickVisible
}

/** Analoges Zifferblatt; der Sekundenzeiger erscheint nur, wenn [seconds] gesetzt ist. */
@Composable
fun AnalogClock(size: Int, seconds: Boolean, dim: Boolean = true) {
  // The time is held as a Calendar snapshot in state; each new instance triggers a redraw.
  var now by remember { mutableStateOf(Calendar.getInstance()) }
  LaunchedEffect(seconds) {
    while (true) {
      now = Calendar.getInstance()
      // Mit Sekundenzeiger auf die nächste volle Sekunde warten, sonst alle 10 s.
      delay(if (seconds) 1000L - System.currentTimeMillis() % 1000 else 10_000L)
    }
  }
  // Calendar.HOUR runs 0–11, and the minute fraction lets the hour hand creep: 3:30 gives 3.5,
  // drawn at 105°.
  val hour = now.get(Calendar.HOUR) + now.get(Calendar.MINUTE) / 60f
  val minute = now.get(Calendar.MINUTE) + now.get(Calendar.SECOND) / 60f
  val second = now.get(Calendar.SECOND)
  val tick = Color(if (dim) 0x55FFFFFFL else 0x88FFFFFFL)
  Canvas(Modifier.size(size.dp)) {
    val radius = this.size.minDimension / 2
    fun hand(angle: Float, length: Float, width: Float, color: Color) {
      // Subtracting 90° turns angle 0 to twelve o'clock, since canvas angles start at three
      // o'clock.
      val a = Math.toRadians(angle - 90.0)
      drawLine(
        color,
        center,
        Offset(center.x + cos(a).toFloat() * length, center.y + sin(a).toFloat() * length),
        width,
        StrokeCap.Round,
      )
    }
    drawCircle(Color(0x18FFFFFF), radius = radius - 1.dp.toPx(), style = Stroke(1.5.dp.toPx()))
    // Twelve ticks every 30°; those at 12, 3, 6 and 9 o'clock are longer, thicker and neon.
    for (i in 0 until 12) {
      val a = Math.toRadians(i * 30.0 - 90)
      val major = i % 3 == 0
      val outer = radius - 4.dp.toPx()
      val inner = radius - (if (major) 13 else 9).dp.toPx()
      drawLine(
        if (major) Neon.copy(alpha = 0.7f) else tick,
        Offset(center.x + cos(a).toFloat() * outer, center.y + outer * sin(a).toFloat()),
        Offset(center.x + cos(a).toFloat() * inner, center.y + inner * sin(a).toFloat()),
        (if (major) 2.5f else 1.5f).dp.toPx(),
        StrokeCap.Round,
      )
    }
    hand(30f * hour, 0.5f * radius, 4.dp.toPx(), TextDim)
    // The minute hand includes the seconds fraction, so it moves smoothly between minutes at 6°
    // per minute.
    hand(minute * 6f, 0.75f * radius, 2.5.dp.toPx(), Mint.copy(alpha = 0.85f))
    if (seconds) hand(second * 6f, radius * 0.82f, 1.dp.toPx(), Neon)
    drawCircle(Neon, radius = 3.dp.toPx())
  }
}

/**
 * A pill-shaped, clickable single-line label whose background, border and text are all tinted from
 * the one given color.
 */
@Composable
fun NoticeChip(text: String, color: Color, onClick: () -> Unit) {
  Text(
    text,
    color = color,
    fontSize = 13.sp,
    fontWeight = FontWeight.Medium,
    softWrap = false,
    maxLines = 1,
    modifier = Modifier
      .clip(RoundedCornerShape(50))
      .background(color.copy(alpha = .12f))
      .border(1.dp, color.copy(alpha = .55f), RoundedCornerShape(50))
      .clickable(onClick = onClick)
      .padding(horizontal = 14.dp, vertical = 6.dp),
  )
}

/**
 * A full-screen chart with a header showing live values, a grid with watt labels, a time axis and
 * a right-aligned history curve. The curve has a dashed average line and a dot on the latest
 * sample.
 */
@Composable
fun FullChart(live: LiveState, prefs: Prefs) {
  val r = live.reading
  val history = live.history
  val measurer = rememberTextMeasurer()
  // The average falls back to 0 for an empty buffer; it is used by both the header and the dashed
  // line.
  val avg = if (history.isNotEmpty()) history.sum() / history.size else 0f
  Column(
    Modifier
      .fillMaxSize()
      .background(Brush.verticalGradient(listOf(BgTop, BgBottom)))
      .windowInsetsPadding(WindowInsets.displayCutout)
      .padding(horizontal = 20.dp, vertical = 12.dp),
  ) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Bottom) {
      Text(if (r.charging) fmt("%.1f", r.watts) else "–", color = Color.White, fontSize = 40.sp, fontWeight = FontWeight.Light)
      Text(" W", color = Neon, fontSize = 18.sp, modifier = Modifier.padding(bottom = 7.dp))
      Spacer(Modifier.width(14.dp))
      Text(r.sourceText, color = Mint, fontSize = 14.sp, modifier = Modifier.padding(bottom = 9.dp))
      Spacer(Modifier.weight(1f))
      Column(horizontalAlignment = Alignment.End) {
        remainText(live)?.let { Text(it, color = Neon, fontSize = 14.sp, maxLines = 1) }
        if (r.charging && history.isNotEmpty()) Text(fmt("Ø %.1f W  ·  max %.1f W", avg, live.peak), color = Mint, fontSize = 14.sp)
        // Converts millivolts to volts for the header: 5123 mV shows as "5,12 V".
        Text(
          fmt("%.2f V  ·  %.2f A  ·  %d %%  ·  %.1f °C", r.voltageMv / 1000f, r.currentA, r.levelPct, r.tempC),
          color = if (r.tempC >= prefs.tempWarn) Warn else TextDim,
          fontSize = 13.sp,
        )
      }
    }
    Spacer(Modifier.height(10.dp))
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
      // Zentrierter Hinweis, solange noch keine Kurve gezeichnet werden kann.
      if (!r.charging || history.size < 2) {
        // The hint is drawn beneath the canvas and picks its text by whether charging is active or
        // only too few samples exist.
        Text(
          if (!r.charging) "Kein Ladevorgang – der Verlauf startet beim Einstecken" else "Verlauf wird aufgezeichnet …",
          color = TextDim,
          fontSize = 15.sp,
        )
      }
      Canvas(Modifier.fillMaxSize()) {
        val axisStyle = TextStyle(color = TextDim, fontSize = 11.sp)
        val pLeft = 44.dp.toPx()
        val pBottom = 22.dp.toPx()
        val w = size.width - pLeft
        val h = size.height - pBottom
        // Same 15 % headroom with a floor of 1 as the sparkline; an empty buffer gives 1.15.
        val scaleMax = (history.maxOrNull() ?: 0f).coerceAtLeast(1f) * 1.15f
        // Kleinste Schrittweite mit höchstens 6 Rasterlinien, über 300 W ein Vielfaches von 50.
        val step = listOf(1f, 2f, 5f, 10f, 20f, 25f, 50f).firstOrNull { ceil(scaleMax / it) <= 6f }
          ?: (50f * ceil(scaleMax / 300f))
        // Worked example: a 40 W peak gives a scale of 46; step 5 would need 10 lines, so step 10
        // is chosen, giving 5 lines and a top of 50. A 400 W peak gives 460; no step in the list
        // fits, so the step is 50 × 2 = 100, with a top of 500. At least two lines are kept.
        val lines = ceil(scaleMax / step).toInt().coerceAtLeast(2)
        val maxVal = lines * step
        // Draws one more line than the step count so that zero gets its own brighter baseline;
        // labels are right-aligned 8 dp left of the plot.
        for (i in 0..lines) {
          val v = step * i
          val y = h - v / maxVal * h
          drawLine(Color(if (i == 0) 0x44FFFFFF else 0x1AFFFFFF), Offset(pLeft, y), Offset(size.width, y), 1.dp.toPx())
          val layout = measurer.measure(fmt("%.0f W", v), axisStyle)
          drawText(
            layout,
            topLeft = Offset(pLeft - layout.size.width - 8.dp.toPx(), y - layout.size.height / 2f),
          )
        }
        // Zeitachse: fünf Marken über die Pufferlänge bis „jetzt".
        val spanS = live.capacity * prefs.intervalMs / 1000
        for (i in 0 until 5) {
          val x = pLeft + i * w / 4f
          val layout = measurer.measure(if (i == 4) "jetzt" else "−" + (4 - i) * spanS / 4 + " s", axisStyle)
          // Labels are centered on their marks but clamped within the plot, so the first one
          // starts at the left padding and the last one ends at the right edge.
          drawText(
            layout,
            topLeft = Offset(
              (x - layout.size.width / 2f).coerceIn(pLeft, size.width - layout.size.width),
              h + 6.dp.toPx(),
            ),
          )
        }
        // Uses the same right-anchored layout as the sparkline, but scales against the rounded
        // grid top so the curve lines up with the watt labels.
        if (r.charging && history.size >= 2) {
          val stepX = w / (live.capacity - 1).coerceAtLeast(1)
          val endX = pLeft + w
          val sx = endX - (history.size - 1) * stepX
          val path = Path()
          history.forEachIndexed { i, v ->
            val x = i * stepX + sx
            val y = h - v / maxVal * h
            if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
          }
          val fill = Path().apply {
            addPath(path)
            lineTo(endX, h)
            lineTo(sx, h)
            close()
          }
          drawPath(fill, Brush.verticalGradient(listOf(Neon.copy(alpha = .35f), Color.Transparent), endY = h))
          val avgY = h - avg / maxVal * h
          // The dashed average line alternates 10 px of line with 8 px of gap across the full plot
          // width.
          drawLine(Mint.copy(alpha = .6f), Offset(pLeft, avgY), Offset(size.width, avgY), 1.dp.toPx(), pathEffect = PathEffect.dashPathEffect(floatArrayOf(10f, 8f)))
          drawPath(path, Neon, style = Stroke(3.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round))
          // Marks the newest sample at the right end of the curve.
          drawCircle(Mint, 4.dp.toPx(), Offset(endX, h - history.last() / maxVal * h))
        }
      }
    }
  }
}
