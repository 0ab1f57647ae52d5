package com.app.future

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.module.annotations.ReactModule

// Puente fino: JS decide qué sonar; SonidoNativo prepara y toca los sonidos.
@ReactModule(name = SonidoModule.NAME)
class SonidoModule(private val ctx: ReactApplicationContext) : ReactContextBaseJavaModule(ctx) {

    override fun getName(): String = NAME

    @ReactMethod
    fun tocar(nombre: String, volumen: Double) {
        // Preparar es idempotente (no-op tras la primera llamada).
        SonidoNativo.preparar(ctx)
        val vol = volumen.toFloat()
        // Zero or negative volume from JS means 0.5; values above 1 are clamped, so 1.7 plays at
        // 1.
        SonidoNativo.tocar(
            nombre,
            // El antirrebote solo aplica a los de navegación (toque/beep).
            antirrebote = nombre == SonidoNativo.TOQUE || nombre == SonidoNativo.BEEP,
            volumen = if (vol > 0f) vol.coerceIn(0f, 1f) else 0.5f
        )
    }

    @ReactMethod
    fun sonidosNavegacion(activos: Boolean) {
        // Only mutes debounced sounds (toque, beep); notificacion and login keep playing.
        SonidoNativo.navegacionActiva = activos
    }

    companion object {
        const val NAME = "Sonido"
    }
}
