package com.app.future

import android.app.ActivityOptions
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build

/**
 * Recibe el resultado de la instalación de PackageInstaller.
 * Si hay que confirmar (STATUS_PENDING_USER_ACTION) abre la confirmación.
 * En éxito relanza la app y avisa a Actualizador; en error le avisa el resultado.
 */
class InstalacionReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        // A missing status counts as STATUS_FAILURE, so it goes to the error branch and is
        // reported.
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        val mensaje = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
        when (status) {
            PackageInstaller.STATUS_SUCCESS -> {
                // Preferimos el PendingIntent que vino en el extra. Si no
                // está o falla, caemos al launcher como red de seguridad.
                val relanzado = try {
                    val pi = intent.getParcelableExtra<PendingIntent>(EXTRA_RELANZAR)
                    if (pi != null) {
                        // From API 34, a PendingIntent sent from the background must opt in
                        // explicitly to start an activity. Older versions send it as is.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                            val opts = ActivityOptions.makeBasic()
                                .setPendingIntentBackgroundActivityStartMode(
                                    ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED
                                )
                            pi.send(ctx, 0, null, null, null, null, opts.toBundle())
                        } else {
                            pi.send()
                        }
                        // True only once the send went through. A missing extra or a throwing send
                        // leaves it false, so the launcher fallback runs.
                        true
                    } else false
                } catch (_: Throwable) { false }

                // Por las dudas, avisamos también por notificación fullscreen
                // (con intent del PendingIntent del extra).
                avisaParaAbrir(ctx, intent)

                if (!relanzado) {
                    try {
                        // The leanback intent comes first so TV launchers are found. Other devices
                        // fall back to the regular launch intent.
                        val openIntent = ctx.packageManager.getLeanbackLaunchIntentForPackage(ctx.packageName)
                            ?: ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)
                        // NEW_TASK is needed because a receiver context has no activity task to
                        // start into.
                        openIntent?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        if (openIntent != null) ctx.startActivity(openIntent)
                    } catch (_: Throwable) {}
                }
                // Success is reported with an empty message, never the installer's text.
                ActualizadorModule.avisarResultado(ctx, status, "")
            }
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                // Abrimos la confirmación del sistema, si vino.
                val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                // With no confirmation intent nothing is opened and no result is reported.
                if (confirm != null) {
                    confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    try { ctx.startActivity(confirm) } catch (_: Throwable) {}
                }
            }
            else -> {
                // Error: avisamos el resultado con su mensaje.
                ActualizadorModule.avisarResultado(ctx, status, mensaje)
            }
        }
    }

    /**
     * Notificación de alta prioridad avisando "actualizado, toca para abrir",
     * con el PendingIntent del extra también como intent a pantalla completa.
     */
    private fun avisaParaAbrir(ctx: Context, intent: Intent) {
        try {
            // Without the relaunch extra, no notification is shown.
            val pi = intent.getParcelableExtra<PendingIntent>(EXTRA_RELANZAR) ?: return
            val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val canalId = "actualizacion"
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Creating a channel whose id already exists does not duplicate it. Sound is off
                // so the notice stays silent.
                val canal = NotificationChannel(
                    canalId, "Actualización", NotificationManager.IMPORTANCE_HIGH
                ).apply { setSound(null, null) }
                nm.createNotificationChannel(canal)
            }
            // An unreadable label becomes blank, which switches to the generic title.
            val nombre = try {
                ctx.packageManager.getApplicationLabel(
                    ctx.packageManager.getApplicationInfo(ctx.packageName, 0)
                ).toString()
            } catch (_: Throwable) { "" }
            val builder = Notification.Builder(ctx, canalId)
                .setSmallIcon(ctx.applicationInfo.icon)
                .setContentTitle(if (nombre.isBlank()) "Actualización lista" else "$nombre actualizado")
                .setContentText("Toca para abrir")
                .setContentIntent(pi)
                .setAutoCancel(true)
                .setCategory(Notification.CATEGORY_CALL)
            builder.setFullScreenIntent(pi, true)
            // The fixed id 7001 makes a later notice replace the previous one instead of stacking.
            nm.notify(7001, builder.build())
        } catch (_: Throwable) {}
    }

    companion object {
        const val ACCION = "com.app.future.INSTALACION"
        const val EXTRA_RELANZAR = "relanzar"
    }
}
