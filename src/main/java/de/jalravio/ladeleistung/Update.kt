/*
 * Checks for a newer app version and exposes the result as Compose state for the UI. It first
 * fetches a JSON version file from the project website, then the latest GitHub release if that
 * yields no version. load restores settings and the last result from the "update" shared
 * preferences; check calls it itself, then stores the check time and any version, download link
 * and page link it found. available compares the stored version with the installed one, due
 * decides whether an automatic check is wanted, and openDownload/openPage pass the stored links to
 * openUrl.
 */
package de.jalravio.ladeleistung

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Leichtgewichtige Update-Prüfung: liest die Versionsdatei der Projekt-Website,
 * ersatzweise das neueste GitHub-Release. Lädt nichts selbst herunter, sondern
 * öffnet nur den Download-Link bzw. die Projektseite.
 */
object Update {

    /** Versionsdatei der Projekt-Website. */
    const val VERSION_URL = "https://appsite.example/downloads/chargemonitor.json"

    /** Fallback: Version/Link direkt aus dem neuesten GitHub-Release lesen. */
    const val RELEASE_API =
        "https://api.github.com/repos/example-dev/ChargeMonitor/releases/latest"

    /**
     * One day in milliseconds, 24*60*60*1000 = 86,400,000, which due compares elapsed time
     * against.
     */
    private const val DAY_MS = 24L * 60 * 60 * 1000

    /**
     * Compose state with private setters, so the UI recomposes on change while only this object
     * writes them; showDialog alone is writable from outside.
     */
    var auto by mutableStateOf(true); private set
    var lastCheck by mutableLongStateOf(0L); private set
    var latest by mutableStateOf(""); private set
    var busy by mutableStateOf(false); private set
    var failed by mutableStateOf(false); private set
    var showDialog by mutableStateOf(false)

    private var downloadUrl = ""
    private var pageUrl = "https://appsite.example/#charge-monitor"
    /**
     * Guards load so preferences are read once per process; later calls keep the in-memory values.
     */
    private var loaded = false

    private fun sp(ctx: Context) = ctx.getSharedPreferences("update", Context.MODE_PRIVATE)

    fun load(ctx: Context) {
        if (loaded) return
        loaded = true
        val s = sp(ctx)
        auto = s.getBoolean("auto", true)
        lastCheck = s.getLong("last", 0L)
        latest = s.getString("latest", "") ?: ""
        downloadUrl = s.getString("download", "") ?: ""
        pageUrl = s.getString("page", "https://appsite.example/#charge-monitor")
                    ?: "https://appsite.example/#charge-monitor"
    }

    fun setAuto(ctx: Context, on: Boolean) {
        auto = on
        sp(ctx).edit().putBoolean("auto", on).apply()
    }

    /**
     * An empty latest means no check has succeeded yet, so nothing is reported without calling
     * newerThan.
     */
    fun available(ctx: Context): Boolean =
        latest.isNotEmpty() && newerThan(latest, ctx.appVersion())

    /**
     * With lastCheck 0 (never checked) the difference is the whole epoch time, so a first check is
     * due whenever auto is on.
     */
    fun due(): Boolean = auto && System.currentTimeMillis() - lastCheck > DAY_MS

    /** Prüft die Versionsdatei der Projekt-Website; Rückfall auf das GitHub-Release. */
    suspend fun check(ctx: Context): Boolean {
        load(ctx)
        // Rejects overlapping calls; a second caller gets false, like a failure, but failed is
        // left untouched.
        if (busy) return false
        busy = true
        failed = false
        val ua = "ChargeMonitor/${ctx.appVersion()}"
        // Runs the network work on the IO dispatcher and yields a Triple of version, download link
        // and page link, or null.
        val got = withContext(Dispatchers.IO) {
            // 1) Versionsdatei der Projekt-Website
            try {
                val j = JSONObject(get(VERSION_URL, ua))
                val tag = j.optString("version").trim()
                // A blank version falls through to the release API, as do HTTP and parse errors
                // via the catch.
                if (tag.isNotEmpty()) return@withContext Triple(
                    tag, j.optString("download"), j.optString("page", "https://appsite.example/#charge-monitor")
                )
            } catch (_: Exception) { /* Fallback */ }
            // 2) Rückfall: GitHub-Release direkt
            try {
                val j = JSONObject(get(RELEASE_API, ua))
                val tag = j.optString("tag_name").trim()
                val assets = j.optJSONArray("assets")
                // Takes the first asset whose name ends in .apk, ignoring case; without an assets
                // array the range is empty and url becomes empty.
                val apk = (0 until (assets?.length() ?: 0))
                    .map { assets!!.getJSONObject(it) }
                    .firstOrNull { it.optString("name").lowercase().endsWith(".apk") }
                val url = apk?.optString("browser_download_url") ?: ""
                if (tag.isEmpty()) null else Triple(tag, url, j.optString("html_url", "https://github.com/example-dev/ChargeMonitor"))
            } catch (_: Exception) { null }
        }
        // Updated even on failure, so due waits another day after a failed check.
        lastCheck = System.currentTimeMillis()
        val s = sp(ctx).edit().putLong("last", lastCheck)
        if (got != null) {
            // On failure the previous version and links are kept, so available can still report an
            // earlier result.
            latest = got.first; downloadUrl = got.second; pageUrl = got.third
            s.putString("latest", latest).putString("download", downloadUrl).putString("page", pageUrl)
        } else failed = true
        s.apply()
        busy = false
        return got != null
    }

    /** Öffnet den direkten APK-Download, sonst die Website. */
    fun openDownload(ctx: Context) {
        // Falls back to the project page when no APK link was found.
        openUrl(ctx, downloadUrl.ifBlank { pageUrl })
    }

    fun openPage(ctx: Context) {
        openUrl(ctx, pageUrl)
    }

    fun lastText(): String {
        // 0 means never checked and is shown as empty text.
        if (lastCheck == 0L) return ""
        return SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.GERMANY)
            .format(Date(lastCheck))
    }

    private fun get(url: String, ua: String): String {
        val c = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 12000; readTimeout = 12000; useCaches = false
            setRequestProperty("User-Agent", ua)
            setRequestProperty("Accept", "application/vnd.github+json, application/json")
        }
        // The connection is disconnected in finally whether reading succeeds or throws.
        return try {
            // Any status other than 200 throws, which check handles by moving to the fallback or
            // reporting failure.
            if (c.responseCode != 200) throw Exception("HTTP ${c.responseCode}")
            val out = ByteArrayOutputStream()
            c.inputStream.use { inp ->
                val buf = ByteArray(8192); var total = 0; var n: Int
                // The size test runs after each read, so copying stops less than one 8192-byte
                // buffer past 1,048,576 bytes.
                while (inp.read(buf).also { n = it } > 0 && total < 1_048_576) {
                    out.write(buf, 0, n); total += n
                }
            }
            out.toString("UTF-8")
        } finally { c.disconnect() }
    }
}
