package com.app.future

import androidx.mediarouter.media.MediaRouter
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.google.android.gms.cast.framework.CastContext

// Registra (o quita) un callback de MediaRouter con el selector combinado de
// Cast, para que el descubrimiento activo de rutas siga en marcha mientras
// este encendido.
class CastRutasModule(private val ctx: ReactApplicationContext) : ReactContextBaseJavaModule(ctx) {

    override fun getName(): String = "CastRutas"

    private var encendido = false
    // Callback vacio a proposito: solo sirve para mantener el escaneo activo.
    private val oyente = object : MediaRouter.Callback() {}

    @ReactMethod
    fun activa(on: Boolean) {
        // MediaRouter must be used on the main thread. encendido is only read and written on this
        // queue, so it needs no lock.
        ctx.runOnUiQueueThread {
            try {
                val router = MediaRouter.getInstance(ctx.applicationContext)
                if (on) {
                    // This keeps the same callback from being added twice.
                    if (encendido) return@runOnUiQueueThread
                    val sel = CastContext.getSharedInstance(ctx.applicationContext).mergedSelector
                        ?: return@runOnUiQueueThread
                    router.addCallback(sel, oyente, MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN)
                    encendido = true
                } else if (encendido) {
                    router.removeCallback(oyente)
                    encendido = false
                }
            } catch (_: Throwable) {
                // Si CastContext no esta listo se ignora: al menos no crasheamos.
            }
        }
    }

    // Al recargar o cerrar el puente se apaga el escaneo y el router suelta el callback.
    override fun invalidate() = activa(false)
}
