package com.app.future

import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class DescargasTest {
  private val lineas = mutableListOf<String>()
  private val js by lazy { Prueba.lanza(lineas) }
  private val datos = Random(7).nextBytes(3 * 1048576 + 12345)
  private val srv = ServidorPrueba(datos)
  private val cek = "00112233445566778899aabbccddeeff00112233445566778899aabbccddeeff"

  @After fun cierra() = srv.close()

  private fun pide(orden: String) = Prueba.pide(js, lineas, orden).last()

  private fun iniciar(id: String, clave: String = cek, expira: Long = 2_000_000_000) = pide(
    """{"llamar":"Descargas.iniciar","args":[{"content_id":"$id","cek":"$clave","urls":["${srv.url}"],"ext":"mp4","ua":"prueba","title":"T","issued_at":1000,"expires_at":$expira}]}""")

  private fun progreso(id: String) = pide("""{"llamar":"Descargas.progreso","args":["$id"]}""")

  private fun esperaFin(id: String): String {
    repeat(500) {
      val p = progreso(id)
      if (p.contains("\"active\":false")) return p
      js.esperar(20)
    }
    error("la descarga no acabó")
  }

  private fun url(id: String, ahora: Long = 2000) =
    Regex("-> \"(.*)\"").find(pide("""{"llamar":"Descargas.reproducir","args":["$id",$ahora]}"""))!!.groupValues[1].replace("\\/", "/")

  @Test fun descargaCifradaYLaUrlDeReproduccionDaLosBytesOriginales() {
    assertEquals("Descargas.iniciar -> true", iniciar("peli"))
    val p = esperaFin("peli")
    assertTrue(p, p.contains("\"done\":true") && p.contains("\"bytes\":${datos.size}") && p.contains("\"total\":${datos.size}"))
    // En disco solo el meta y los trozos cifrados, nunca el plano.
    val carpeta = File(RuntimeEnvironment.getApplication().filesDir, "descargas").listFiles()!!.single { it.isDirectory }
    assertEquals(setOf("meta", "trozos"), carpeta.list()!!.toSet())
    assertEquals(datos.size + 4L * 28, File(carpeta, "trozos").length())
    assertFalse(pide("""{"llamar":"Descargas.lista","args":[]}""").contains("urls"))
    val u = url("peli")
    assertTrue(u, u.matches(Regex("http://127\\.0\\.0\\.1:\\d+/play/[0-9a-f]{24}")))
    assertArrayEquals(datos, ServidorPrueba.pide(u).second)
  }

  @Test fun elServidorLocalRespondeRangeYHead() {
    iniciar("peli"); esperaFin("peli")
    val u = url("peli")
    val (cab, cuerpo) = ServidorPrueba.pide(u, cabeceras = "Range: bytes=1048570-1048600\r\n")
    assertTrue(cab, cab.startsWith("HTTP/1.1 206") && cab.contains("Content-Range: bytes 1048570-1048600/${datos.size}"))
    assertArrayEquals(datos.copyOfRange(1048570, 1048601), cuerpo)
    val (cabHead, vacio) = ServidorPrueba.pide(u, "HEAD")
    assertTrue(cabHead, cabHead.contains("Content-Length: ${datos.size}") && vacio.isEmpty())
  }

  @Test fun unaDescargaCortadaGuardaSusTrozosYReanudarSigueConRange() {
    srv.cortaEn = 1048576 + 5000
    iniciar("peli")
    val p = esperaFin("peli")
    assertTrue(p, p.contains("\"bytes\":1048576") && !p.contains("\"error\":\"\""))
    srv.cortaEn = null
    assertEquals("Descargas.reanudar -> 1", pide("""{"llamar":"Descargas.reanudar","args":[]}"""))
    assertTrue(esperaFin("peli").contains("\"done\":true"))
    assertEquals("bytes=1048576-", srv.rangos.last())
    assertArrayEquals(datos, ServidorPrueba.pide(url("peli")).second)
  }

  @Test fun unServidorQueIgnoraRangeHaceEmpezarDeCero() {
    srv.cortaEn = 1048576 + 5000
    iniciar("peli"); esperaFin("peli")
    srv.cortaEn = null; srv.ignoraRange = true
    pide("""{"llamar":"Descargas.reanudar","args":[]}""")
    assertTrue(esperaFin("peli").contains("\"done\":true"))
    assertArrayEquals(datos, ServidorPrueba.pide(url("peli")).second)
  }

  @Test fun limpiarBorraRevocadasYVencidasYAtrasarElRelojNoLasRevive() {
    iniciar("vence", expira = 5000); esperaFin("vence")
    iniciar("revocada"); esperaFin("revocada")
    iniciar("sigue"); esperaFin("sigue")
    assertEquals("""Descargas.limpiar -> ["revocada","vence"]""".length,
      pide("""{"llamar":"Descargas.limpiar","args":[["revocada"],6000]}""").length)
    assertEquals("Descargas.horaConfiable -> 6000", pide("""{"llamar":"Descargas.horaConfiable","args":[3000]}"""))
    assertEquals("Descargas.reproducir !!  no descargada", pide("""{"llamar":"Descargas.reproducir","args":["vence",3000]}"""))
    iniciar("otra", expira = 5500); esperaFin("otra")
    assertEquals("Descargas.reproducir !! expirada expirada", pide("""{"llamar":"Descargas.reproducir","args":["otra",3000]}"""))
    assertTrue(pide("""{"llamar":"Descargas.lista","args":[]}""").let { it.contains("sigue") && !it.contains("otra") })
  }

  @Test fun unaIncompletaNoSeReproduceYCancelarLaQuita() {
    srv.cortaEn = 1048576 + 5000
    iniciar("peli"); esperaFin("peli")
    assertEquals("Descargas.reproducir !! incompleta incompleta", pide("""{"llamar":"Descargas.reproducir","args":["peli",2000]}"""))
    assertEquals("Descargas.borrar -> true", pide("""{"llamar":"Descargas.borrar","args":["peli"]}"""))
    assertEquals("Descargas.lista -> []", pide("""{"llamar":"Descargas.lista","args":[]}"""))
  }

  @Test fun unaClaveQueNoEsDe64HexSeRechaza() {
    assertEquals("Descargas.iniciar !!  cek invalida", iniciar("peli", clave = "abc"))
    assertEquals("Descargas.iniciar !!  cek invalida", iniciar("peli", clave = "z".repeat(64)))
  }

  @Test fun enElTelevisorNoHayDescargas() {
    System.setProperty("aparato", "tele")
    try {
      assertEquals("Descargas.iniciar !!  sin descargas en el televisor", iniciar("peli"))
      assertEquals("Descargas.reanudar -> 0", pide("""{"llamar":"Descargas.reanudar","args":[]}"""))
    } finally { System.clearProperty("aparato") }
  }
}
