/*
 * Tests the native grid ParrillaNativa in TV mode (system property aparato=tele, set before launch
 * and cleared after). It covers D-pad focus movement, edge and end events, focus requests past the
 * loaded items, item list updates, the localized "coming soon" label, and poster loading checked
 * on a real capture. The view with tag 7 is created and updated by "vista" lines. Commands and key
 * presses go through `tras`, which returns only the events emitted within 100 ms. Props that a
 * later update leaves out are not re-sent, so those updates rely on the view keeping earlier
 * values such as "medidas".
 */
package com.app.future

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import com.facebook.drawee.view.SimpleDraweeView
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class ParrillaNativaTest {
  private val lineas = mutableListOf<String>()
  private lateinit var js: sustitutos.reactnative.LadoJs

  @Before fun enElTelevisor() { System.setProperty("aparato", "tele"); js = Prueba.lanza(lineas) }
  @After fun fuera() { System.clearProperty("aparato") }

  /**
   * Item JSON; only the id "p" gets "pronto":true. For example, items("1") gives
   * [{"id":"1","titulo":"T1","fecha":"2024","pronto":false}].
   */
  private fun items(vararg ids: String) = ids.joinToString(",", "[", "]") { """{"id":"$it","titulo":"T$it","fecha":"2024","pronto":${it == "p"}}""" }
  private fun vista(props: String) = js.linea("""{"vista":"ParrillaNativa","tag":7,"props":$props}""")
  private fun grilla(n: Int, pie: String = "") =
    vista("""{"medidas":{"columnas":3,"ancho":60,"hueco":4},"pie":"$pie","items":${items(*Array(n) { "$it" })}}""")
  /** Lo que pasa con estas órdenes: los eventos de la vista. */
  private fun tras(vararg ordenes: String) = Prueba.tras(js, lineas, 100, *ordenes)
  private fun tecla(t: String) = """{"tecla":"$t"}"""
  private fun enfocar(n: Int) = """{"comando":"enfocar","tag":7,"args":[$n]}"""

  @Test fun lasFlechasMuevenElFocoYElCentroPulsa() {
    grilla(7)
    assertEquals(listOf("vista 7 topFoco {\"indice\":0}"), tras(enfocar(0)))
    assertEquals(listOf("vista 7 topFoco {\"indice\":1}"), tras(tecla("DPAD_RIGHT")))
    // With 3 columns, moving down from index 1 lands on index 4.
    assertEquals(listOf("vista 7 topFoco {\"indice\":4}"), tras(tecla("DPAD_DOWN")))
    assertEquals(listOf("vista 7 topPulsar {\"indice\":4}"), tras(tecla("DPAD_CENTER")))
    assertEquals(listOf("vista 7 topLargo {\"indice\":4}"), tras("""{"tecla":"DPAD_CENTER","largo":true}"""))
  }

  @Test fun enLosBordesSeAvisaYElFocoSeQueda() {
    grilla(7)
    tras(enfocar(3))
    // Index 3 starts the second row, so moving left leaves the grid with dir "izquierda" and focus
    // stays on 3.
    assertEquals(listOf("vista 7 topSalir {\"dir\":\"izquierda\",\"indice\":3}"), tras(tecla("DPAD_LEFT")))
    tras(enfocar(2))
    // Index 2 is in the first row, so moving up leaves with dir "arriba".
    assertEquals(listOf("vista 7 topSalir {\"dir\":\"arriba\",\"indice\":2}"), tras(tecla("DPAD_UP")))
    // Right from the last column of a row gives no event at all.
    assertEquals(emptyList<String>(), tras(tecla("DPAD_RIGHT")))
  }

  @Test fun abajoSinFilaCompletaVaAlUltimoYSinPieNoAvisaDelFinal() {
    grilla(7)
    tras(enfocar(5))
    // Seven items fill rows 0–2, 3–5 and 6. Down from 5 has no index 8, so focus goes to the last
    // item, 6. A further down without a footer is silent.
    assertEquals(listOf("vista 7 topFoco {\"indice\":6}"), tras(tecla("DPAD_DOWN")))
    assertEquals(emptyList<String>(), tras(tecla("DPAD_DOWN")))
  }

  @Test fun conPieLaUltimaFilaAvisaUnaVezPorCuenta() {
    grilla(7, pie = "Cargando")
    tras(enfocar(6))
    // With a footer, down on the last row sends topFinal; a second press sends nothing.
    assertEquals(listOf("vista 7 topFinal {\"indice\":6}"), tras(tecla("DPAD_DOWN")))
    assertEquals(emptyList<String>(), tras(tecla("DPAD_DOWN")))
    grilla(8, pie = "Cargando")
    // Eight items change the count and re-arm topFinal. Focus is still 6, which is now in the last
    // row 6–7.
    assertEquals(listOf("vista 7 topFinal {\"indice\":6}"), tras(tecla("DPAD_DOWN")))
  }

  @Test fun enfocarMasAllaDeLosItemsEsperaAQueLleguen() {
    grilla(4)
    tras(enfocar(0))
    // Index 5 does not exist among 4 items, so nothing is sent yet; the request waits.
    assertEquals(emptyList<String>(), tras(enfocar(5)))
    // Once six items arrive, the pending focus on 5 is applied.
    assertEquals(listOf("vista 7 topFoco {\"indice\":5}"), tras("""{"vista":"ParrillaNativa","tag":7,"props":{"items":${items("0", "1", "2", "3", "4", "5")}}}"""))
  }

  @Test fun masItemsConLosViejosDelanteSeAgreganYOtrosRecarganDesdeArriba() {
    grilla(4)
    tras(enfocar(2))
    // A list that starts with the old items is appended to: focus stays and no event is sent.
    assertEquals(emptyList<String>(), tras("""{"vista":"ParrillaNativa","tag":7,"props":{"items":${items("0", "1", "2", "3", "4")}}}"""))
    // A list that does not start with the old items reloads from the top, with focus on 0.
    assertEquals(listOf("vista 7 topFoco {\"indice\":0}"), tras("""{"vista":"ParrillaNativa","tag":7,"props":{"items":${items("9", "8", "7")}}}"""))
  }

  @Test fun proximamenteDiceComingSoonEnInglesYDisponibleEnEspanol() {
    vista("""{"medidas":{"columnas":3,"ancho":60},"es":false,"items":${items("p")}}""")
    js.esperar(50)
    assertTrue(textos().contains("COMING SOON"))
    // The "p" item is now second and the language is Spanish; medidas is left out.
    vista("""{"es":true,"items":${items("1", "p")}}""")
    js.esperar(50)
    assertTrue(textos().contains("DISPONIBLE PRÓXIMAMENTE"))
  }

  // La captura dibuja de verdad, como en el arranque.
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  @Test fun cadaTarjetaMuestraSuPosterYUnoQueFallaDejaElFondo() {
    // A red 40×60 JPEG, used as the poster body.
    val rojo = java.io.ByteArrayOutputStream().also {
      Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.JPEG, 90, it)
    }.toByteArray()
    // Both servers hold the same image, but the second answers 404 with no body.
    ServidorPrueba(rojo).use { bueno -> ServidorPrueba(rojo).apply { estado = 404 }.use { malo ->
      vista("""{"medidas":{"columnas":3,"ancho":60},"items":[{"id":"a","poster":"${bueno.url}"},{"id":"b","poster":"${malo.url}"}]}""")
      // Loading counts as done when no visible ProgressBar is left.
      fun sinRuedas() = todas().none { it is ProgressBar && it.isShown }
      js.esperaA(10_000, ::sinRuedas)
      val ruta = File.createTempFile("parrilla", ".png").apply { deleteOnExit() }.path
      js.linea("""{"captura":"$ruta"}""")
      val captura = File(ruta).readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size) }
      // Takes the capture pixel at the center of the first two SimpleDraweeViews, in tree order,
      // which match items "a" and "b".
      val (a, b) = todas().filterIsInstance<SimpleDraweeView>().map { v ->
        val xy = IntArray(2).also { v.getLocationInWindow(it) }
        captura.getPixel(xy[0] + v.width / 2, xy[1] + v.height / 2)
      }
      // The working poster shows red at its center.
      assertTrue(Color.red(a) > 200 && Color.green(a) < 50)
      // The failed poster shows no red, so the card's background is left.
      assertTrue(Color.red(b) < 60)
      assertTrue(sinRuedas())
    } }
  }

  /**
   * Flattens the view tree depth-first, parent before children, starting from the activity's decor
   * view.
   */
  private fun todas(v: View = Prueba.actividad().window.decorView): List<View> =
    listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { todas(v.getChildAt(it)) } else emptyList()

  private fun textos(): List<String> {
    return todas().filterIsInstance<TextView>().filter { it.isShown }.map { it.text.toString() }
  }
}
