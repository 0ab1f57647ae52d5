package com.app.future

import android.app.ActivityManager
import android.app.AlertDialog
import android.app.ApplicationExitInfo
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AparatoTest {
  private val lineas = mutableListOf<String>()
  private val js by lazy { Prueba.lanza(lineas) }

  private fun pide(orden: String) = Prueba.tras(js, lineas, 0, orden).single()
  private fun llama(metodo: String) = pide("""{"llamar":"Aparato.$metodo","args":[]}""")

  @Test fun arribaRecienPulsadaSaleArribaYOtraTeclaNo() {
    js.linea("""{"tecla":"DPAD_UP"}""")
    assertEquals("Aparato.saleArribaYa -> true", llama("saleArribaYa"))
    assertEquals("Aparato.saleArriba -> true", llama("saleArriba"))
    js.linea("""{"esperar":30}""")
    assertTrue(llama("flechaHace").removePrefix("Aparato.flechaHace -> ").toDouble() in 25.0..500.0)
    js.linea("""{"tecla":"DPAD_DOWN"}""")
    assertEquals("Aparato.saleArribaYa -> false", llama("saleArribaYa"))
  }

  @Test fun arribaDeHaceMasDe800msYaNoCuenta() {
    js.linea("""{"tecla":"DPAD_UP"}""")
    ShadowLooper.idleMainLooper(801, TimeUnit.MILLISECONDS)
    assertEquals("Aparato.saleArribaYa -> false", llama("saleArribaYa"))
  }

  @Test fun sinFlechaTodaviaFlechaHaceEsMenosUno() {
    js // arranca la app antes de simular un proceso nuevo
    MainActivity.ultimaFlecha = 0L
    assertEquals("Aparato.flechaHace -> -1", llama("flechaHace"))
  }

  @Test fun laTeclaDeUnDialogoPasaPorTeclaEn() {
    js
    val dialogo = AlertDialog.Builder(Prueba.actividad()).setMessage("hola").setPositiveButton("ok", null).show()
    ShadowLooper.idleMainLooper()
    MainActivity.ultimaTeclaPreIme = 0
    js.linea("""{"tecla":"DPAD_UP"}""")
    assertTrue(dialogo.isShowing)
    assertEquals("Aparato.saleArribaYa -> true", llama("saleArribaYa"))
  }

  @Test fun televisorYTelefonoDanConstantesDistintas() {
    assertTrue(pide("""{"constantes":"Aparato"}""").contains("\"esTV\":false,\"sinTactil\":false"))
    System.setProperty("aparato", "tele")
    try {
      val tele = Prueba.lanza(lineas)
      lineas.clear(); tele.linea("""{"constantes":"Aparato"}""")
      assertTrue(lineas.single().contains("\"esTV\":true,\"sinTactil\":true"))
    } finally { System.clearProperty("aparato") }
  }

  @Test fun unaSalidaPorAnrLlevaElComienzoDeLaTraza() {
    val app = RuntimeEnvironment.getApplication()
    val am = app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    shadowOf(am).addApplicationExitInfo(ApplicationExitInfoBuilder.newBuilder().setProcessName(app.packageName)
      .setReason(ApplicationExitInfo.REASON_ANR).setTimestamp(5).setTraceInputStream("x".repeat(4000).byteInputStream()).build())
    val c = pide("""{"constantes":"Aparato"}""")
    assertTrue(c.contains("\"razon\":${ApplicationExitInfo.REASON_ANR}"))
    assertTrue(c.contains("\"traza\":\"${"x".repeat(3000)}\""))
  }
}
