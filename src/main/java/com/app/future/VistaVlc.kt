/*
 * Hosts a libVLC player inside a React Native view. Props from the manager feed setFuente,
 * setPausado and setVolumen. abrir releases any current player through suelta, builds a fresh one
 * through arma, and hands it a Media with caching, user-agent and start options. Player events
 * reach alEvento, which maps them to state strings; together with the throttled avance and the
 * one-shot avisaPistas and miraRecorte, it sends topEstado, topAvance and topPistas through emite.
 * The per-media flags reabriendo, pistasAvisadas, inicioAplicado and recorteMirado are reset on
 * each abrir, and all instances share one LibVLC and one background pool for disposing of players.
 */
package com.app.future

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.UIManagerHelper
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.Media
import org.videolan.libvlc.MediaPlayer
import org.videolan.libvlc.util.VLCVideoLayout

// Vista de vídeo con libVLC.
class VistaVlc(context: Context) : FrameLayout(context) {

    /**
     * Surface that arma binds each new player's video output to; init adds it to fill the frame.
     */
    private val lienzo = VLCVideoLayout(context)
    private var player: MediaPlayer? = null
    /**
     * Main-thread handler used for the delayed re-pause in buscar and for track reports posted
     * from ESAdded; libera clears its queue.
     */
    private val principal = Handler(Looper.getMainLooper())

    /**
     * Last applied source; setFuente compares against it so unchanged props do not reopen the
     * stream, and an empty uri means nothing is opened.
     */
    private var uri = ""
    private var ua = ""
    private var vod = false
    /**
     * Pause requested by JS; it is kept even without a player, so abrir and the playing event can
     * honour it.
     */
    private var pausadoJs = false
    /**
     * Kept on a 0..1 scale and converted to libVLC's 0..100 integer volume, so 0.5 becomes 50.
     */
    private var volumenJs = 1f
    private var inicioMs = 0L
    private var inicioAplicado = false
    /**
     * Wall-clock time of the last topAvance; zero makes the next TimeChanged report at once.
     */
    private var ultimoAviso = 0L
    private var pistasAvisadas = false
    /**
     * True from abrir until a state other than stopped arrives, so the stop caused by the reopen
     * is not reported.
     */
    private var reabriendo = false
    private var recorteMirado = false

    init {
        addView(lienzo, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    // React Native no vuelve a medir las vistas nativas tras requestLayout:
    // se miden y colocan a mano con el tamaño que ya tiene la caja.
    override fun requestLayout() {
        super.requestLayout()
        post {
            measure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
            )
            layout(left, top, right, bottom)
        }
    }

    // Crea el reproductor (una sola vez) sobre la instancia de libVLC compartida.
    private fun arma(): MediaPlayer {
        // Returns the existing player, so repeated calls without suelta give the same instance.
        player?.let { return it }
        val p = MediaPlayer(libVlc(context))
        p.attachViews(lienzo, null, true, false)
        // Applies the stored JS volume, so a player created after setVolumen starts at that level.
        p.setVolume((volumenJs * 100).toInt())
        p.setEventListener { alEvento(it) }
        player = p
        return p
    }

    // Las vistas se desconectan aquí mismo; stop() y release() van a otro hilo.
    private fun suelta() {
        // The field and listener are cleared first so late events from the old player no longer
        // reach alEvento or emite.
        val p = player ?: return
        player = null
        p.setEventListener(null)
        try { p.detachViews() } catch (_: Throwable) {}
        // Exceptions from stop and release on the pool are swallowed.
        soltador.execute {
            try { p.stop() } catch (_: Throwable) {}
            try { p.release() } catch (_: Throwable) {}
        }
    }

    fun setFuente(f: ReadableMap?) {
        // Missing keys fall back to empty strings, false and zero, so a null map clears a
        // previously set source and abrir then only releases the player.
        val nuevaUri = if (f?.hasKey("uri") == true) f.getString("uri") ?: "" else ""
        val nuevaUa = if (f?.hasKey("ua") == true) f.getString("ua") ?: "" else ""
        // vod and inicioMs are updated even when the source is unchanged and take effect in later
        // events and on the next abrir.
        vod = f?.hasKey("vod") == true && f.getBoolean("vod")
        // JS numbers arrive as doubles and are truncated, so 90500.7 becomes 90500 ms.
        inicioMs = if (f?.hasKey("inicioMs") == true) f.getDouble("inicioMs").toLong() else 0
        // Solo se recarga si cambian la uri o el agente.
        if (nuevaUri == uri && nuevaUa == ua) return
        uri = nuevaUri
        ua = nuevaUa
        abrir()
    }

    fun setPausado(v: Boolean) {
        pausadoJs = v
        // Resumes only when not already playing; without a player, only the flag is stored.
        player?.let { if (v) it.pause() else if (!it.isPlaying) it.play() }
    }

    fun setVolumen(v: Float) {
        // Out-of-range values are clamped: 1.4 becomes 1 and -0.2 becomes 0.
        volumenJs = v.coerceIn(0f, 1f)
        player?.setVolume((volumenJs * 100).toInt())
    }

    fun abrir() {
        // Flags are reset and the old player is released before the empty-uri check, so abrir with
        // no uri just stops playback.
        recorteMirado = false
        reabriendo = true
        suelta()
        if (uri.isEmpty()) return
        val p = arma()
        val media = Media(libVlc(context), Uri.parse(uri))
        if (ua.isNotEmpty()) media.addOption(":http-user-agent=$ua")
        media.addOption(":network-caching=3000")
        // El caché de directo solo para emisiones en vivo.
        if (!vod) {
            media.addOption(":live-caching=3000")
        }
        // En vídeo a demanda se arranca en la posición pedida.
        if (vod && inicioMs > 0) media.addOption(":start-time=${inicioMs / 1000.0}")
        pistasAvisadas = false
        inicioAplicado = false
        p.media = media
        media.release()
        // With a pause requested, the media stays loaded until setPausado(false) calls play.
        if (!pausadoJs) p.play()
    }

    fun buscar(ms: Double) {
        val p = player ?: return
        p.setTime(ms.toLong())
        // Resetting the throttle lets the next TimeChanged report the new position without waiting
        // 900 ms.
        ultimoAviso = 0
        if (!pausadoJs && !p.isPlaying) p.play()
        // En pausa: se deja avanzar el salto y se vuelve a pausar.
        if (pausadoJs) principal
            .postDelayed({ player?.let { q -> if (pausadoJs && q.isPlaying) q.pause() } }, 150)
    }

    /**
     * A non-numeric id becomes -1, the disable entry.
     */
    fun pistaAudio(id: String) { player?.setAudioTrack(id.toIntOrNull() ?: -1) }
    /**
     * Empty and non-numeric ids both map to -1.
     */
    fun pistaSub(id: String) { player?.setSpuTrack(if (id.isEmpty()) -1 else (id.toIntOrNull() ?: -1)) }

    // Avisa una vez de las pistas de audio y subtítulos, sin la de
    // desactivar (id -1).
    private fun avisaPistas() {
        val p = player ?: return
        if (pistasAvisadas) return
        val audio = Arguments.createArray()
        p.audioTracks?.filter { it.id >= 0 }?.forEach { t ->
            val m = Arguments.createMap()
            m.putString("id", t.id.toString())
            m.putString("nombre", t.name ?: "")
            m.putBoolean("sel", t.id == p.audioTrack)
            audio.pushMap(m)
        }
        val subs = Arguments.createArray()
        p.spuTracks?.filter { it.id >= 0 }?.forEach { t ->
            val m = Arguments.createMap()
            m.putString("id", t.id.toString())
            m.putString("nombre", t.name ?: "")
            m.putBoolean("sel", t.id == p.spuTrack)
            subs.pushMap(m)
        }
        // Returns without setting the flag while no tracks are known, so later ESAdded, playing or
        // progress calls try again.
        if (audio.size() == 0 && subs.size() == 0) return
        pistasAvisadas = true
        val data = Arguments.createMap()
        data.putArray("audio", audio)
        data.putArray("subs", subs)
        emite("topPistas", data)
    }

    private fun alEvento(ev: MediaPlayer.Event) {
        val estado = when (ev.type) {
            MediaPlayer.Event.Playing -> "playing"
            MediaPlayer.Event.Paused -> "paused"
            MediaPlayer.Event.Stopped -> "stopped"
            MediaPlayer.Event.Opening -> "opening"
            // Only buffering below 100 is reported, so 42.5 gives buffering and 100 gives nothing.
            MediaPlayer.Event.Buffering -> if (ev.buffering < 100f) "buffering" else null
            MediaPlayer.Event.EndReached -> "ended"
            MediaPlayer.Event.EncounteredError -> "error"
            // Llega muchas veces por segundo; avance() lo limita.
            MediaPlayer.Event.TimeChanged -> { avance(); null }
            MediaPlayer.Event.ESAdded -> {
                // Only on-demand media report tracks here, while the playing state calls
                // avisaPistas for live streams too.
                if (vod) principal.post { avisaPistas() }
                null
            }
            else -> null
        }
        if (estado == null) return
        // Mientras se reabre, no se avisa del "stopped".
        if (estado == "stopped" && reabriendo) return
        // Any other state closes the reopening window, so a later real stop is reported.
        if (estado != "stopped") reabriendo = false
        val m = Arguments.createMap()
        m.putString("estado", estado)
        emite("topEstado", m)
        if (estado == "playing") {
            // Playback is paused again if JS asked for pause; the start position is applied once,
            // only above one second, and only when more than 3 s short of it, so a target of 60000
            // seeks from 2000 but not from 58000.
            player?.let { p ->
                if (pausadoJs) p.pause()
                avisaPistas()
                if (vod && inicioMs > 1000 && !inicioAplicado) {
                    inicioAplicado = true
                    if (p.time < inicioMs - 3000) p.setTime(inicioMs)
                }
            }
        }
    }

    private fun avance() {
        val ahora = System.currentTimeMillis()
        // Reports at most once per 900 ms; after a report at 1000, a tick at 1500 is skipped and
        // one at 1950 reports.
        if (ahora - ultimoAviso < 900) return
        ultimoAviso = ahora
        val p = player ?: return
        val m = Arguments.createMap()
        m.putDouble("ms", p.time.toDouble())
        m.putDouble("dur", p.length.toDouble())
        emite("topAvance", m)
        // For on-demand media, track reporting and the scale check are retried on every report
        // until each succeeds once.
        if (vod) {
            avisaPistas()
            miraRecorte(p)
        }
    }

    // Una vez por vídeo: si la imagen es más estrecha que el lienzo (tope
    // 16:9), se ajusta a la pantalla.
    private fun miraRecorte(p: MediaPlayer) {
        if (recorteMirado) return
        // A failed read, a missing track or unknown sizes leave recorteMirado false, so a later
        // tick retries.
        val t = try { p.currentVideoTrack } catch (_: Throwable) { null } ?: return
        if (t.width <= 0 || t.height <= 0 || lienzo.width <= 0 || lienzo.height <= 0) return
        recorteMirado = true
        val sar = if (t.sarNum > 0 && t.sarDen > 0) t.sarNum.toFloat() / t.sarDen else 1f
        val mostrado = t.width * sar / t.height      // relación de aspecto mostrada
        val pantalla = lienzo.width.toFloat() / lienzo.height
        val limite = minOf(pantalla, 16f / 9f)
        // With 1440x1080 and square pixels the image is 1.333; on a 2.0 screen the limit is 1.778,
        // and 1.333 < 1.698 stretches it, while 1.75 or any portrait image does not.
        val aDeformar = mostrado >= 1f && mostrado < limite - 0.08f
        if (aDeformar) try { p.setVideoScale(MediaPlayer.ScaleType.SURFACE_FIT_SCREEN) } catch (_: Throwable) {}
    }

    private fun emite(nombre: String, datos: WritableMap) {
        // Without a ThemedReactContext or a dispatcher for this view's id, the event is dropped.
        val rc = context as? ThemedReactContext ?: return
        val dispatcher = UIManagerHelper.getEventDispatcherForReactTag(rc, id) ?: return
        dispatcher.dispatchEvent(EvVlc(UIManagerHelper.getSurfaceId(rc), id, nombre, datos))
    }

    fun libera() {
        // Pending re-pause and track callbacks are removed before release.
        principal.removeCallbacksAndMessages(null)
        suelta()
    }

    companion object {
        /**
         * Volatile plus the second null check inside synchronized make concurrent first calls
         * create at most one LibVLC.
         */
        @Volatile private var libCompartida: LibVLC? = null
        private fun libVlc(ctx: Context): LibVLC =
            libCompartida ?: synchronized(this) {
                libCompartida ?: LibVLC(
                    ctx.applicationContext,
                    arrayListOf(
                        "--network-caching=3000",
                        "--live-caching=3000",
                        "--http-reconnect",
                        "--audio-time-stretch",
                        "--no-stats"
                    )
                ).also { libCompartida = it }
            }
        /**
         * Cached pool of daemon threads named VistaVlc-soltar, which do not keep the process
         * alive.
         */
        private val soltador: ExecutorService = Executors.newCachedThreadPool { r ->
            Thread(r, "VistaVlc-soltar").apply { isDaemon = true }
        }
    }
}
