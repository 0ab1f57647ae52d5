// SUSTITUTO del motor nativo de libVLC, que no corre en esta JVM: sombras de Robolectric bajo la API
// real de org.videolan.libvlc. El reproductor da los eventos que escucha VistaVlc (apertura, pistas,
// reproducción, pausa, parada, tiempo, fin), lleva el tiempo con un reloj mientras reproduce y toma
// la duración, las pistas y el tamaño del vídeo de ffprobe (el ffmpeg de Debian) sobre la dirección
// del medio. No dibuja vídeo.
package sustitutos.libvlc

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.Media
import org.videolan.libvlc.MediaPlayer
import org.videolan.libvlc.interfaces.ILibVLC
import org.videolan.libvlc.interfaces.IMedia
import org.videolan.libvlc.util.DisplayManager
import org.videolan.libvlc.util.VLCVideoLayout
import kotlin.concurrent.thread

@Implements(className = "org.videolan.libvlc.VLCObject")
open class SombraVLCObject {
  @Implementation protected fun nativeDetachEvents() {}
}

@Implements(LibVLC::class)
class SombraLibVLC : SombraVLCObject() {
  @Implementation protected fun __constructor__(context: Context, options: List<String>?) {}

  companion object {
    @JvmStatic @Implementation fun loadLibraries() {}
  }
}

@Implements(Media::class)
class SombraMedia : SombraVLCObject() {
  var uri: Uri? = null
  val opciones = mutableListOf<String>()

  @Implementation protected fun __constructor__(libVLC: ILibVLC, uri: Uri) { this.uri = uri }
  @Implementation fun addOption(option: String) { opciones += option }
  @Implementation protected fun onReleaseNative() {}
}

/** Lo que ffprobe dice del medio. */
class Sonda(val largoMs: Long, val audio: List<Pair<Int, String>>, val subs: List<Pair<Int, String>>, val video: IntArray?) {
  companion object {
    fun de(direccion: String): Sonda {
      val p = ProcessBuilder("ffprobe", "-v", "error", "-print_format", "json", "-show_format", "-show_streams", direccion)
        .redirectErrorStream(false).start()
      val texto = p.inputStream.bufferedReader().readText()
      if (p.waitFor() != 0) throw IllegalStateException("ffprobe no pudo leer el medio")
      val raiz = JSONObject(texto)
      val largo = (raiz.optJSONObject("format")?.optString("duration")?.toDoubleOrNull() ?: 0.0) * 1000
      val audio = mutableListOf<Pair<Int, String>>(); val subs = mutableListOf<Pair<Int, String>>()
      var video: IntArray? = null
      val pistas = raiz.optJSONArray("streams")
      for (i in 0 until (pistas?.length() ?: 0)) {
        val s = pistas!!.getJSONObject(i)
        val id = s.optInt("index")
        val tags = s.optJSONObject("tags")
        val nombre = tags?.optString("title")?.takeIf { it.isNotEmpty() } ?: tags?.optString("language")?.takeIf { it.isNotEmpty() } ?: "Pista $id"
        when (s.optString("codec_type")) {
          "audio" -> audio += id to nombre
          "subtitle" -> subs += id to nombre
          "video" -> if (video == null) {
            val sar = s.optString("sample_aspect_ratio").split(':').mapNotNull { it.toIntOrNull() }
            video = intArrayOf(s.optInt("width"), s.optInt("height"), sar.getOrElse(0) { 1 }.takeIf { it > 0 } ?: 1, sar.getOrElse(1) { 1 }.takeIf { it > 0 } ?: 1)
          }
        }
      }
      return Sonda(largo.toLong(), audio, subs, video)
    }
  }
}

@Implements(MediaPlayer::class)
class SombraMediaPlayer : SombraVLCObject() {
  @RealObject lateinit var real: MediaPlayer
  private val principal = Handler(Looper.getMainLooper())
  private var oyente: MediaPlayer.EventListener? = null
  private var medio: Uri? = null
  private var sonda: Sonda? = null
  private var abriendo = false
  var tocando = false
    private set
  private var tiempoBase = 0L
  private var desde = 0L
  var volumen = 100
    private set
  var escala: MediaPlayer.ScaleType? = null
    private set
  var liberado = false
    private set
  private var audioSel = -1
  private var subSel = -1

  @Implementation protected fun __constructor__(libVLC: ILibVLC) { ultimo = this }
  // Sin vídeo que dibujar, no hay vistas que pegar.
  @Implementation fun attachViews(layout: VLCVideoLayout, dm: DisplayManager?, subtitles: Boolean, textureView: Boolean) {}
  @Implementation fun detachViews() {}
  @Implementation fun setEventListener(listener: MediaPlayer.EventListener?) { oyente = listener }
  @Implementation fun setMedia(media: IMedia?) {
    val m = (media as? Media)?.let { Shadow.extract<SombraMedia>(it) }
    medio = m?.uri; sonda = null
    // Como libVLC, la opción :start-time (s) da el punto de partida.
    tiempoBase = m?.opciones?.firstNotNullOfOrNull { it.removePrefix(":start-time=").takeIf { o -> o != it }?.toDoubleOrNull() }?.let { (it * 1000).toLong() } ?: 0
  }
  @Implementation fun setVolume(v: Int): Int { volumen = v; return 0 }
  @Implementation fun setVideoScale(tipo: MediaPlayer.ScaleType) { escala = tipo }
  @Implementation fun isPlaying() = tocando
  @Implementation fun getLength() = sonda?.largoMs ?: 0L
  @Implementation fun getTime(): Long = if (tocando) minOf(tiempoBase + SystemClock.uptimeMillis() - desde, getLength()) else tiempoBase

  /** Abre el medio (ffprobe, en segundo plano) la primera vez; si no, sigue desde donde estaba. */
  @Implementation fun play() {
    val uri = medio ?: return
    if (tocando || abriendo || liberado) return
    if (sonda != null) return arranca()
    abriendo = true
    avisa(MediaPlayer.Event.Opening)
    thread(isDaemon = true, name = "vlc-sonda") {
      val s = runCatching { Sonda.de(uri.toString()) }.getOrNull()
      principal.post {
        abriendo = false
        if (liberado || medio != uri) return@post
        if (s == null) return@post avisa(MediaPlayer.Event.EncounteredError)
        sonda = s
        audioSel = s.audio.firstOrNull()?.first ?: -1
        repeat(s.audio.size + s.subs.size + (if (s.video != null) 1 else 0)) { avisa(MediaPlayer.Event.ESAdded) }
        arranca()
      }
    }
  }

  private fun arranca() {
    tocando = true
    desde = SystemClock.uptimeMillis()
    avisa(MediaPlayer.Event.Playing)
    principal.postDelayed(::latido, LATIDO_MS)
  }

  // Mientras reproduce: el tiempo avanza con el reloj y al llegar a la duración se acaba.
  private fun latido() {
    if (!tocando) return
    val t = getTime()
    avisa(MediaPlayer.Event.TimeChanged, t)
    if (t >= getLength()) { tiempoBase = t; tocando = false; avisa(MediaPlayer.Event.EndReached); return }
    principal.postDelayed(::latido, LATIDO_MS)
  }

  @Implementation fun pause() {
    if (!tocando) return
    tiempoBase = getTime(); tocando = false
    principal.removeCallbacksAndMessages(null)
    avisa(MediaPlayer.Event.Paused)
  }

  @Implementation fun stop() {
    tocando = false; tiempoBase = 0; sonda = null
    avisa(MediaPlayer.Event.Stopped)
  }

  @Implementation fun setTime(ms: Long): Long {
    tiempoBase = ms.coerceIn(0, getLength()); desde = SystemClock.uptimeMillis()
    avisa(MediaPlayer.Event.TimeChanged, tiempoBase)
    return tiempoBase
  }

  @Implementation fun getAudioTracks() = pistas(sonda?.audio)
  @Implementation fun getSpuTracks() = pistas(sonda?.subs)
  @Implementation fun getAudioTrack() = audioSel
  @Implementation fun getSpuTrack() = subSel
  // Como libVLC: solo se elige -1 (ninguna) o una pista que el medio tiene.
  @Implementation fun setAudioTrack(id: Int): Boolean = existe(id, sonda?.audio).also { if (it) audioSel = id }
  @Implementation fun setSpuTrack(id: Int): Boolean = existe(id, sonda?.subs).also { if (it) subSel = id }
  private fun existe(id: Int, lista: List<Pair<Int, String>>?) = id == -1 || lista.orEmpty().any { it.first == id }

  @Implementation fun getCurrentVideoTrack(): IMedia.VideoTrack? {
    val v = sonda?.video ?: return null
    return IMedia.VideoTrack::class.java.getConstructor(String::class.java, String::class.java, Int::class.java, Int::class.java,
      Int::class.java, Int::class.java, Int::class.java, String::class.java, String::class.java, Int::class.java, Int::class.java,
      Int::class.java, Int::class.java, Int::class.java, Int::class.java, Int::class.java, Int::class.java)
      .newInstance("", "", 0, 0, 0, 0, 0, "", "", v[1], v[0], v[2], v[3], 0, 0, 0, 0)
  }

  @Implementation protected fun onReleaseNative() {
    liberado = true; tocando = false
    principal.removeCallbacksAndMessages(null)
  }

  // Como libVLC: la lista lleva primero la pista de desactivar (id -1).
  private fun pistas(lista: List<Pair<Int, String>>?): Array<MediaPlayer.TrackDescription>? {
    if (lista.isNullOrEmpty()) return null
    val c = MediaPlayer.TrackDescription::class.java.getDeclaredConstructor(Int::class.java, String::class.java).apply { isAccessible = true }
    return (listOf(-1 to "Disable") + lista).map { (id, n) -> c.newInstance(id, n) }.toTypedArray()
  }

  // Los eventos llegan por el hilo principal, y no a un oyente que ya se quitó.
  private fun avisa(tipo: Int, valor: Long = 0) {
    val ev = MediaPlayer.Event::class.java.getDeclaredConstructor(Int::class.java, Long::class.java).apply { isAccessible = true }.newInstance(tipo, valor)
    principal.post { oyente?.onEvent(ev) }
  }

  companion object {
    private const val LATIDO_MS = 250L
    /** El último reproductor creado, para quien mira el aparato (las pruebas). */
    @Volatile var ultimo: SombraMediaPlayer? = null
  }
}
