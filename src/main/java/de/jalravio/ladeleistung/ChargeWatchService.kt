package de.jalravio.ladeleistung

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.IBinder

/**
 * Vordergrunddienst der Automatik: öffnet die App, sobald ein Ladegerät angesteckt wird
 * (ausser während einer Pause).
 */
class ChargeWatchService : Service() {

    private val plugIn = object : BroadcastReceiver() {
        override fun onReceive(c: Context, i: Intent) {
            val prefs = Prefs.get(c)
            prefs.checkPause(BatteryReader(c).read(prefs.unit))
            if (prefs.paused) return
            startActivity(Intent(c, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(MainActivity.EXTRA_AUTOSTART, true))
        }
    }

    override fun onCreate() {
        super.onCreate()
        val nm = getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(NotificationChannel(CHANNEL, "Automatik", NotificationManager.IMPORTANCE_LOW))
        startForeground(1, Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat)
            .setContentTitle("Charge Monitor")
            .setContentText("Automatik an: öffnet die App beim Anstecken")
            .build())
        registerReceiver(plugIn, IntentFilter(Intent.ACTION_POWER_CONNECTED))
    }

    override fun onDestroy() {
        unregisterReceiver(plugIn)
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val CHANNEL = "watch"

        /** Startet den Dienst, solange die Automatik aktiv ist, sonst beendet er ihn. */
        fun sync(ctx: Context) {
            val i = Intent(ctx, ChargeWatchService::class.java)
            if (Prefs.get(ctx).watchActive) ctx.startForegroundService(i) else ctx.stopService(i)
        }

        fun setPaused(ctx: Context, paused: Boolean) {
            Prefs.get(ctx).autoPaused = paused
            sync(ctx)
        }
    }
}
