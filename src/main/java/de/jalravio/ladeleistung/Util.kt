package de.jalravio.ladeleistung

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.Window

/** Versionsname der installierten App. */
fun Context.appVersion(): String = packageManager.getPackageInfo(packageName, 0).versionName ?: ""

/** true, wenn Version [a] numerisch neuer ist als [b]; "v1.10" > "1.9", "1.2" == "1.2.0". */
fun newerThan(a: String, b: String): Boolean {
    fun parts(v: String) = v.trim().trimStart('v', 'V').split('.').map { p -> p.takeWhile(Char::isDigit).toIntOrNull() ?: 0 }
    val x = parts(a)
    val y = parts(b)
    for (i in 0 until maxOf(x.size, y.size)) {
        val d = x.getOrElse(i) { 0 } - y.getOrElse(i) { 0 }
        if (d != 0) return d > 0
    }
    return false
}

fun openUrl(ctx: Context, url: String) =
    ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))

/** Öffnet die System-Einstellungen für den Bildschirmschoner. */
fun openDreamSettings(ctx: Context) =
    ctx.startActivity(Intent(Settings.ACTION_DREAM_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))

/** Setzt die Fensterhelligkeit (0.01–1.0, oder BRIGHTNESS_OVERRIDE_NONE für die System-Helligkeit). */
fun Window.brightness(b: Float) {
    attributes = attributes.apply { screenBrightness = b }
}
