package com.app.future

import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.react.ReactApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import sustitutos.reactnative.AnfitrionSustituto
import sustitutos.reactnative.Inicio

@RunWith(RobolectricTestRunner::class)
class ArranqueTest {
  @Test fun arrancaDesdeElManifiestoYUnModuloRespondePorElAnfitrion() {
    val (ctrl, js) = Inicio.lanza()
    val app = RuntimeEnvironment.getApplication()
    assertTrue(app is MainApplication)
    assertTrue(ctrl.get().lifecycle.currentState.isAtLeast(androidx.lifecycle.Lifecycle.State.RESUMED))
    val anfitrion = (app as ReactApplication).reactHost as AnfitrionSustituto
    // El módulo de Fresco es de inicio ansioso: al arrancar ya configuró Fresco.
    assertTrue(Fresco.hasBeenInitialized())
    val lineas = mutableListOf<String>()
    anfitrion.salida = { lineas += it }
    js.linea("""{"llamar":"Descargas.activas","args":[]}""")
    assertEquals(listOf("Descargas.activas -> 0"), lineas)
  }
}
