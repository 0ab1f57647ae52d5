/*
 * Tests the VistaVlc view (tag 9) in TV mode against SombraMediaPlayer, using a 4 s MKV that
 * ffmpeg generates once per class and a fresh ServidorPrueba serving it per test. `abre` sends the
 * source with a start position and volume, then waits 1.2 s. `tras` collects the events within a
 * chosen time, and `estados` extracts the "estado" values from topEstado events in order. ffmpeg
 * must be on the PATH.
 */
package com.app.future

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.videolan.libvlc.MediaPlayer
import sustitutos.libvlc.SombraMediaPlayer
import java.io.File

@RunWith(RobolectricTestRunner::class)
class VistaVlcTest {
  private val lineas = mutableListOf<String>()
  private lateinit var js: sustitutos.reactnative.LadoJs
  private val srv = ServidorPrueba(medio)
  /**
   * The last player created; a new one appears when the view opens or reopens a source.
   */
  private val player get() = SombraMediaPlayer.ultimo!!

  @Before fun enElTelevisor() { System.setProperty("aparato", "tele"); js = Prueba.lanza(lineas) }
  @After fun fuera() { System.clearProperty("aparato"); srv.close() }

  private fun tras(vararg ordenes: String, ms: Long = 600) = Prueba.tras(js, lineas, ms, *ordenes)
  private fun vista(props: String) = """{"vista":"VistaVlc","tag":9,"props":$props}"""
  private fun abre(inicio: Int = 0) = tras(vista("""{"fuente":{"uri":"${srv.url}","ua":"prueba","vod":true,"inicioMs":$inicio},"volumen":0.5}"""), ms = 1200)
  private fun estados(l: List<String>) = l.filter { "topEstado" in it }.map { it.substringAfter("\"estado\":\"").substringBefore('"') }

  @Test fun abreReproduceYListaLasPistasDelArchivo() {
    val l = abre(inicio = 1500)
    assertEquals(listOf("opening", "playing"), estados(l))
    // Track ids are stream indices in the file: 0 video, 1 and 2 audio, 3 subtitles, following the
    // -map order. The first audio track starts selected.
    assertEquals(listOf("vista 9 topPistas {\"subs\":[{\"id\":\"3\",\"sel\":false,\"nombre\":\"spa\"}],\"audio\":[{\"id\":\"1\",\"sel\":true,\"nombre\":\"spa\"},{\"id\":\"2\",\"sel\":false,\"nombre\":\"eng\"}]}"),
      l.filter { "topPistas" in it })
    // The first progress report must be at or after the requested start of 1500 ms.
    val ms = l.first { "topAvance" in it }.substringAfter("\"ms\":").substringBefore('}').toLong()
    assertTrue("$ms", ms >= 1500)
    // Volume 0.5 reaches the player as 50.
    assertEquals(50, player.volumen)
  }

  @Test fun pausarBuscarYSeguir() {
    abre()
    assertEquals(listOf("paused"), estados(tras(vista("""{"pausado":true}"""))))
    tras("""{"comando":"buscar","tag":9,"args":[2500]}""")
    // Seeking while paused moves the time but does not resume playback.
    assertEquals(2500L, player.real.time)
    assertFalse(player.tocando)
    js.linea("""{"comando":"pistaSub","tag":9,"args":["3"]}""")
    js.linea("""{"comando":"pistaAudio","tag":9,"args":["2"]}""")
    // Ids sent as strings arrive at the player as ints.
    assertEquals(3 to 2, player.real.spuTrack to player.real.audioTrack)
    js.linea("""{"comando":"pistaSub","tag":9,"args":[""]}""")
    // An empty id turns subtitles off (-1).
    assertEquals(-1, player.real.spuTrack)
    assertEquals(listOf("playing"), estados(tras(vista("""{"pausado":false}"""))))
  }

  @Test fun reintentarReabreSinAvisarStoppedYElFinSeAvisa() {
    abre()
    // 5000 ms is longer than the 4 s clip, so the end is reached. The list must show no "stopped"
    // from the reopen.
    val l = tras("""{"comando":"reintentar","tag":9,"args":[]}""", ms = 5000)
    assertEquals(listOf("opening", "playing", "ended"), estados(l))
  }

  @Test fun unVideo4a3EnUnaVista16a9SeAjustaALaPantallaYSoltarLaVistaLiberaElReproductor() {
    abre()
    js.esperar(1000)
    // The 4:3 clip must be scaled with SURFACE_FIT_SCREEN.
    assertEquals(MediaPlayer.ScaleType.SURFACE_FIT_SCREEN, player.escala)
    // Kept because `player` reads the latest instance, which may change.
    val p = player
    js.linea("""{"soltar":9}""")
    js.esperar(200)
    assertTrue(p.liberado)
  }

  companion object {
    /** 4 s de vídeo 4:3 con dos pistas de audio (spa, eng) y una de subtítulos (spa), hecho con ffmpeg. */
    val medio: ByteArray by lazy {
      // Writes a one-line SRT file, then muxes a 320×240 test pattern, two sine tones and that
      // subtitle into m.mkv, tagging the languages. check() throws if ffmpeg exits with an error,
      // and the directory is deleted once the bytes are read.
      val dir = kotlin.io.path.createTempDirectory("vlc").toFile()
      File(dir, "s.srt").writeText("1\n00:00:00,500 --> 00:00:02,000\nHola\n")
      val p = ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=10", "-f", "lavfi", "-i", "sine=f=440",
        "-f", "lavfi", "-i", "sine=f=880", "-i", "$dir/s.srt", "-t", "4", "-map", "0", "-map", "1", "-map", "2", "-map", "3",
        "-c:v", "mpeg4", "-c:a", "aac", "-c:s", "srt", "-metadata:s:a:0", "language=spa", "-metadata:s:a:1", "language=eng",
        "-metadata:s:s:0", "language=spa", "$dir/m.mkv").inheritIO().start()
      check(p.waitFor() == 0)
      File(dir, "m.mkv").readBytes().also { dir.deleteRecursively() }
    }
  }
}
