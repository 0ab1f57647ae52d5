package com.app.future

import android.content.Context
import android.database.ContentObserver
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.module.annotations.ReactModule
import com.facebook.react.modules.core.DeviceEventManagerModule

// Volumen del stream de música: consulta, cambio y aviso a JS de los cambios.
@ReactModule(name = VolumenModule.NAME)
class VolumenModule(private val ctx: ReactApplicationContext) : ReactContextBaseJavaModule(ctx) {

    override fun getName() = NAME

    private fun audio() = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    private var observador: ContentObserver? = null
    private var ultimo = -1
    private var oyentes = 0

    @ReactMethod
    fun addListener(nombre: String) {
        // One observer serves every JS subscription. Later calls only count theirs.
        oyentes++
        if (observador != null) return
        // The current level is taken as the baseline, so the first notice is a real change.
        ultimo = audio().getStreamVolume(AudioManager.STREAM_MUSIC)
        val handler = Handler(Looper.getMainLooper())
        // Solo se avisa si el nivel cambió respecto al último conocido.
        fun mira() {
            val v = audio().getStreamVolume(AudioManager.STREAM_MUSIC)
            if (v == ultimo) return
            ultimo = v
            val m = Arguments.createMap()
            // JS receives the level as a fraction of the maximum, not the raw step.
            m.putDouble("v", actual())
            try {
                ctx.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                    .emit("volumen", m)
            } catch (_: Throwable) {}
        }
        val obs = object : ContentObserver(handler) {
            override fun onChange(self: Boolean) = mira()
        }
        // Watches all system settings and their descendants. mira() drops changes that did not
        // change the music level.
        ctx.contentResolver.registerContentObserver(Settings.System.CONTENT_URI, true, obs)
        observador = obs
    }

    // Se deja de observar al quitar el último listener.
    @ReactMethod
    fun removeListeners(cuantos: Int) {
        oyentes -= cuantos
        if (oyentes > 0) return
        observador?.let { try { ctx.contentResolver.unregisterContentObserver(it) } catch (_: Throwable) {} }
        observador = null
    }

    // Al recargar o cerrar el puente se suelta el observador con todos sus listeners.
    override fun invalidate() = removeListeners(oyentes)

    private fun actual(): Double {
        // A floor of 1 prevents division by zero.
        val max = audio().getStreamMaxVolume(AudioManager.STREAM_MUSIC).coerceAtLeast(1)
        return audio().getStreamVolume(AudioManager.STREAM_MUSIC).toDouble() / max
    }

    @ReactMethod
    fun consulta(promesa: Promise) {
        val m = Arguments.createMap()
        m.putDouble("v", actual())
        promesa.resolve(m)
    }

    // Se apunta el nivel puesto para que el observador no lo avise de vuelta.
    @ReactMethod
    fun poner(v: Double) {
        try {
            val a = audio()
            val max = a.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
            // Truncates toward zero. For example, 0.5 with max 15 gives level 7.
            val nivel = (v.coerceIn(0.0, 1.0) * max).toInt()
            // Stored before setting, so the observer sees no change. Flags 0 means no system
            // volume UI is shown.
            ultimo = nivel
            a.setStreamVolume(AudioManager.STREAM_MUSIC, nivel, 0)
        } catch (_: Throwable) {}
    }

    companion object { const val NAME = "Volumen" }
}
