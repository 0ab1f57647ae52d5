/*
 * Drives the device modules through JS bridge calls and checks both the reply lines and
 * Robolectric's shadows. It covers the salted Widevine device id, SoundPool playback with volume
 * clamping, debounce and the navigation-sound switch, music-stream volume with change events per
 * subscriber, activity orientation, and React reload. Each `pide` clears `lineas`, sends one call,
 * waits for its promises and idles the main looper, then returns what arrived. The app launches
 * lazily the first time `js` is read. Tests that touch the shared SonidoNativo object reset its
 * pool and restore its flag themselves.
 */
package com.app.future

import android.content.Context
import android.content.pm.ActivityInfo
import android.media.AudioManager
import android.media.SoundPool
import android.provider.Settings
import com.facebook.react.ReactApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSoundPool
import java.security.MessageDigest
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ModulosDelAparatoTest {
  private val lineas = mutableListOf<String>()
  private val js by lazy { Prueba.lanza(lineas) }
  /**
   * Read on each access; Robolectric gives each test its own application.
   */
  private val app get() = RuntimeEnvironment.getApplication()

  private fun pide(orden: String) = Prueba.pide(js, lineas, orden)

  @Test fun idFuerteEsElHashConSalDelIdDeWidevineYSiempreElMismo() {
    // Expected id: SHA-256 over the salt text followed by the Widevine id that SombraMediaDrm
    // reports, as lowercase hex, with "wv1:" in front.
    val hash = MessageDigest.getInstance("SHA-256").run {
      update("ejemplo-equipo-wv1|".toByteArray()); update(sustitutos.widevine.SombraMediaDrm.ID_DEL_EQUIPO); digest()
    }.joinToString("") { "%02x".format(it) }
    assertEquals(listOf("Equipo.idFuerte -> \"wv1:$hash\""), pide("""{"llamar":"Equipo.idFuerte","args":[]}"""))
    // A second call must give the same value.
    assertEquals(listOf("Equipo.idFuerte -> \"wv1:$hash\""), pide("""{"llamar":"Equipo.idFuerte","args":[]}"""))
    // An empty string is the expected token in this environment.
    assertEquals(listOf("Equipo.tokenDeviceCheck -> \"\""), pide("""{"llamar":"Equipo.tokenDeviceCheck","args":[]}"""))
  }

  @Test fun sonidoTocaConSuVolumenConAntirreboteYSinNavegacionSiSeApaga() {
    // Un proceso nuevo: SonidoNativo aún no preparó su SoundPool.
    for (campo in listOf("pool")) SonidoNativo::class.java.getDeclaredField(campo).run { isAccessible = true; set(SonidoNativo, null) }
    SonidoNativo.navegacionActiva = true
    // This call only prepares the pool. No sound has loaded yet, so it adds no playback, as the
    // single() checks below require.
    pide("""{"llamar":"Sonido.tocar","args":["toque",0.8]}""")
    val pool = SonidoNativo::class.java.getDeclaredField("pool").run { isAccessible = true; get(SonidoNativo) as SoundPool }
    val sombra = Shadow.extract<ShadowSoundPool>(pool)
    // El aparato termina de cargar los cuatro sonidos.
    listOf(R.raw.toque, R.raw.beep, R.raw.notificacion, R.raw.login).forEach { sombra.notifyResourceLoaded(it, true) }
    // Idling 50 ms after each call moves the clock forward, so separate calls are not taken as
    // rebounds of each other.
    fun toca(nombre: String, vol: Double) { pide("""{"llamar":"Sonido.tocar","args":["$nombre",$vol]}"""); ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS) }
    toca("toque", 0.8); toca("beep", 0.0); toca("notificacion", 1.7)
    assertEquals(0.8f, sombra.getResourcePlaybacks(R.raw.toque).single().leftVolume)
    // Volume 0.0 plays at 0.5 and 1.7 is capped at 1.
    assertEquals(0.5f, sombra.getResourcePlaybacks(R.raw.beep).single().leftVolume)
    assertEquals(1f, sombra.getResourcePlaybacks(R.raw.notificacion).single().leftVolume)
    pide("""{"llamar":"Sonido.tocar","args":["toque",1]}"""); pide("""{"llamar":"Sonido.tocar","args":["toque",1]}""")
    // Two back-to-back calls add one playback to the earlier one, not two: the second is
    // debounced.
    assertEquals(2, sombra.getResourcePlaybacks(R.raw.toque).size)
    sombra.clearPlayed()
    pide("""{"llamar":"Sonido.sonidosNavegacion","args":[false]}""")
    toca("toque", 1.0); toca("beep", 1.0); toca("login", 1.0); toca("notificacion", 1.0)
    // With navigation sounds off, toque and beep stay silent while login and notificacion still
    // play.
    assertEquals(listOf(false, false, true, true), listOf(R.raw.toque, R.raw.beep, R.raw.login, R.raw.notificacion).map { sombra.wasResourcePlayed(it) })
    // Restores the shared flag so later tests start with navigation sounds on.
    SonidoNativo.navegacionActiva = true
  }

  @Test fun volumenConsultaPoneYAvisaSoloLosCambiosDelSistema() {
    val am = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    shadowOf(am).setStreamMaxVolume(15)
    pide("""{"llamar":"Volumen.poner","args":[0.5]}""")
    // With a maximum of 15, 0.5 sets level 7, and Volumen.consulta then reports 7/15 = 0.466….
    assertEquals(7, am.getStreamVolume(AudioManager.STREAM_MUSIC))
    assertTrue(pide("""{"llamar":"Volumen.consulta","args":[]}""").single().startsWith("Volumen.consulta -> {\"v\":0.466"))
    // Dos suscriptores en JS.
    repeat(2) { pide("""{"llamar":"Volumen.addListener","args":["volumen"]}""") }
    // El sistema cambia el nivel y avisa a quien observa los ajustes.
    fun sistema(nivel: Int): List<String> {
      synchronized(lineas) { lineas.clear() }
      am.setStreamVolume(AudioManager.STREAM_MUSIC, nivel, 0)
      app.contentResolver.notifyChange(Settings.System.CONTENT_URI, null)
      ShadowLooper.idleMainLooper()
      return synchronized(lineas) { lineas.toList() }
    }
    // Level 9 of 15 gives 0.6, and only one event arrives even though two listeners were added.
    assertEquals(listOf("evento volumen {\"v\":0.6}"), sistema(9))
    pide("""{"llamar":"Volumen.poner","args":[1]}""")
    // After the app itself set 1.0 (level 15), the system reporting 15 is not a change and sends
    // nothing.
    assertEquals(emptyList<String>(), sistema(15))
    pide("""{"llamar":"Volumen.removeListeners","args":[1]}""")
    // One removal leaves one subscriber, so level 3 still reports 3/15 = 0.2.
    assertEquals(listOf("evento volumen {\"v\":0.2}"), sistema(3))
    pide("""{"llamar":"Volumen.removeListeners","args":[1]}""")
    // After the second removal no subscriber remains, so no event is sent.
    assertEquals(emptyList<String>(), sistema(6))
  }

  @Test fun orientacionPideLaDeCadaModo() {
    // Calling `js.let` forces the launch before Prueba.actividad() is read.
    val act = js.let { Prueba.actividad() }
    for ((modo, esperada) in listOf("vertical" to ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
        "horizontal" to ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE, "otra" to ActivityInfo.SCREEN_ORIENTATION_FULL_USER)) {
      pide("""{"llamar":"Orientacion.poner","args":["$modo"]}""")
      assertEquals(esperada, act.requestedOrientation)
    }
  }

  @Test fun recargarHaceUnContextoDeReactNuevo() {
    js
    val host = (app as ReactApplication).reactHost!!
    val antes = host.currentReactContext
    pide("""{"llamar":"Reinicio.recargar","args":["prueba"]}""")
    // Reload must swap in a new ReactContext, attached to the same activity.
    assertNotSame(antes, host.currentReactContext)
    assertEquals(Prueba.actividad(), host.currentReactContext!!.currentActivity)
  }
}
