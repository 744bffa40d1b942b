package de.jalravio.ladeleistung

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent

/** Turns the screen off via device admin lockNow(). */
object Sleep {
    fun admin(ctx: Context) = ComponentName(ctx, LockAdminReceiver::class.java)
    private fun dpm(ctx: Context) = ctx.getSystemService(DevicePolicyManager::class.java)

    fun canLockNow(ctx: Context): Boolean = dpm(ctx).isAdminActive(admin(ctx))

    /** Open the system dialog that activates device admin rights. */
    fun requestAdmin(ctx: Context) {
        // NEW_TASK is needed because ctx may not be an Activity.
        ctx.startActivity(Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)
            .putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, admin(ctx))
            .putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION,
                "Erlaubt Charge Monitor nur, das Display sofort auszuschalten (wie die Seitentaste). Vor dem Deinstallieren hier wieder abschalten.")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /**
     * Failures are ignored, so this call never throws.
     */
    fun removeAdmin(ctx: Context) = try { dpm(ctx).removeActiveAdmin(admin(ctx)) } catch (_: Exception) {}

    /** Lock the screen (instant black). Only works with admin rights. */
    fun lockNow(ctx: Context): Boolean {
        // Checked first, because lockNow throws SecurityException without active admin rights.
        if (!canLockNow(ctx)) return false
        // Any remaining exception is reported as false.
        return try { dpm(ctx).lockNow(); true } catch (_: Exception) { false }
    }
}
