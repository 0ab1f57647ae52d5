package com.app.future

import android.util.Base64
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class BifTest {
  private val lineas = mutableListOf<String>()
  private val js by lazy { Prueba.lanza(lineas) }
  private val datos = Random(3).nextBytes(300_000)
  private val srv = ServidorPrueba(datos)
  private val carpeta get() = File(RuntimeEnvironment.getApplication().cacheDir, "bif")

  @After fun cierra() = srv.close()

  private fun pide(orden: String) = Prueba.pide(js, lineas, orden)
  private fun baja(clave: String) = pide("""{"llamar":"Bif.descargar","args":["${srv.url}","$clave"]}""")
  private fun ruta(clave: String) = File(carpeta, "$clave.bif").absolutePath
  private fun trozo(desde: Int, hasta: Int) = pide("""{"llamar":"Bif.trozo","args":["${ruta("k1")}",$desde,$hasta]}""").last()

  @Test fun bajaConAvanceYUnTrozoSonLosBytesServidos() {
    val r = baja("k1")
    assertTrue(r.toString(), r.any { it.startsWith("evento BifProgreso") && "\"clave\":\"k1\"" in it && "\"pct\":100" in it })
    val fin = r.last()
    assertTrue(fin, fin.startsWith("Bif.descargar -> ") && "\"tamano\":300000" in fin && "\"ruta\":\"${ruta("k1").replace("/", "\\/")}\"" in fin)
    val b64 = Regex("-> \"(.*)\"").find(trozo(1000, 5000))!!.groupValues[1]
    assertArrayEquals(datos.copyOfRange(1000, 5000), Base64.decode(b64, Base64.DEFAULT))
    assertTrue(!b64.contains("\\n"))
  }

  @Test fun unaClaveYaBajadaSeSirveSinPedirla() {
    baja("k1")
    val pedidas = srv.rangos.size
    assertTrue(baja("k1").single().contains("\"tamano\":300000"))
    assertEquals(pedidas, srv.rangos.size)
  }

  @Test fun cancelarUnaDescargaLentaLaRechazaSinDejarPart() {
    srv.pausaMs = 20
    js.linea("""{"llamar":"Bif.descargar","args":["${srv.url}","k1"]}""")
    js.esperar(150)
    js.linea("""{"llamar":"Bif.cancelar","args":["k1"]}""")
    js.termina(10_000)
    assertTrue(lineas.toString(), "Bif.descargar !! cancelada cancelada" in lineas)
    assertEquals(emptyList<String>(), carpeta.list()!!.toList())
  }

  @Test fun seGuardaUnSoloBifYBorrarTodoVaciaLaCarpeta() {
    baja("k1"); baja("k2")
    assertEquals(listOf("k2.bif"), carpeta.list()!!.toList())
    assertEquals(listOf("Bif.borrarTodo -> true"), pide("""{"llamar":"Bif.borrarTodo","args":[]}"""))
    assertEquals(emptyList<String>(), carpeta.list()!!.toList())
  }

  @Test fun errorHttpYCuerpoCorto() {
    srv.estado = 500
    assertEquals("Bif.descargar !! http HTTP 500", baja("k1").last())
    srv.estado = 200; srv.cortaEn = 1000
    assertEquals("Bif.descargar !! corta descarga incompleta", baja("k1").last())
    assertEquals(emptyList<String>(), carpeta.list()!!.toList())
  }

  @Test fun rangosVaciosGrandesOFueraDelArchivoSeRechazan() {
    baja("k1")
    assertEquals("Bif.trozo !! rango rango invalido", trozo(10, 10))
    assertEquals("Bif.trozo !! rango rango invalido", trozo(0, 4 * 1024 * 1024 + 1))
    assertTrue(trozo(299_000, 301_000).startsWith("Bif.trozo !! lectura "))
  }
}
