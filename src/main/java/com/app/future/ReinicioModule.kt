/*
 * Exposes a JavaScript-callable native module whose recargar call reloads the React app on the
 * main thread. It first asks the application's React host to reload with the given reason. If
 * there is no host, or the reload throws, it recreates the current activity instead.
 */
package com.app.future

import android.os.Handler
import android.os.Looper
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.module.annotations.ReactModule

@ReactModule(name = ReinicioModule.NAME)
class ReinicioModule(private val ctx: ReactApplicationContext) : ReactContextBaseJavaModule(ctx) {

    override fun getName(): String = NAME

    @ReactMethod
    fun recargar(motivo: String) {
        // Posteado en el hilo de UI.
        Handler(Looper.getMainLooper()).post {
            // On any failure, this catch tries once more to recreate the activity and swallows a
            // second failure, so the posted task never throws on the UI thread.
            try {
                // If the application is not a ReactApplication, the task ends with neither a
                // reload nor a recreate.
                val app = ctx.applicationContext as? ReactApplication ?: return@post
                // A null reactHost makes the safe call yield null, so control falls through to
                // recreating the activity.
                if (app.reactHost?.reload(motivo) != null) return@post
                // Sin host o sin recarga: recrea la activity como recurso.
                ctx.currentActivity?.recreate()
            } catch (_: Throwable) {
                try { ctx.currentActivity?.recreate() } catch (_: Throwable) {}
            }
        }
    }

    companion object {
        const val NAME = "Reinicio"
    }
}
