package com.app.future

import android.content.Context
import android.media.AudioAttributes
import android.media.SoundPool
import android.os.SystemClock

// Sonidos propios precargados en un SoundPool compartido; la clave decide el recurso.
object SonidoNativo {
    const val TOQUE = "toque"
    const val BEEP = "beep"
    const val NOTIFICACION = "notificacion"
    const val LOGIN = "login"

    private const val VOLUMEN = 0.5f
    // Separación mínima entre sonidos de navegación.
    private const val ANTIRREBOTE_MS = 45L
    private val fuentes = mapOf(
        TOQUE to R.raw.toque,
        BEEP to R.raw.beep,
        NOTIFICACION to R.raw.notificacion,
        LOGIN to R.raw.login
    )
    // Si es false, los sonidos de navegación (con antirrebote) no suenan.
    @Volatile var navegacionActiva = true
    /**
     * Null until preparar runs; tocar ignores every call until then.
     */
    private var pool: SoundPool? = null
    private val ids = mutableMapOf<String, Int>()
    // ids ya cargados: SoundPool.play() sobre un id que aún no cargó no suena.
    private val listos = mutableSetOf<Int>()
    private var ultimo = 0L

    // Idempotente: solo crea el pool la primera vez.
    @Synchronized
    fun preparar(ctx: Context) {
        if (pool != null) return
        val p = SoundPool.Builder()
            .setMaxStreams(4)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            )
            .build()
        // Takes the same lock as the @Synchronized methods because tocar reads listos; status 0
        // means the sample loaded.
        p.setOnLoadCompleteListener { _, sample, status ->
            if (status == 0) synchronized(SonidoNativo) { listos.add(sample) }
        }
        val app = ctx.applicationContext
        // load() returns before decoding ends, so ids exist now but are playable only once listed
        // in listos.
        for ((clave, recurso) in fuentes) ids[clave] = p.load(app, recurso, 1)
        pool = p
    }

    @Synchronized
    fun tocar(nombre: String, antirrebote: Boolean = true, volumen: Float = VOLUMEN) {
        if (antirrebote && !navegacionActiva) return
        val p = pool ?: return
        val id = ids[nombre] ?: return
        if (id !in listos) return // aún cargando
        if (antirrebote) {
            val ahora = SystemClock.uptimeMillis()
            // One timestamp is shared by both navigation sounds, so a beep 30 ms after a toque is
            // dropped.
            if (ahora - ultimo < ANTIRREBOTE_MS) return
            ultimo = ahora
        }
        p.play(id, volumen, volumen, 1, 0, 1f)
    }
}
