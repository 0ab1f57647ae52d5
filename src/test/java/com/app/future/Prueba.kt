package com.app.future

import android.app.Activity
import sustitutos.reactnative.Inicio
import org.robolectric.shadows.ShadowLooper
import sustitutos.reactnative.LadoJs

/** Arranca la app como el arranque del README y junta en [lineas] lo que llega al lado JS. */
object Prueba {
  private var ultima: Activity? = null

  fun lanza(lineas: MutableList<String>): LadoJs {
    val (ctrl, js) = Inicio.lanza()
    ultima = ctrl.get()
    js.salida = { synchronized(lineas) { lineas += it } }
    return js
  }

  fun actividad() = ultima!!

  /** Da la orden, espera sus promesas y devuelve las líneas que llegaron al lado JS. */
  fun pide(js: LadoJs, lineas: MutableList<String>, orden: String): List<String> {
    synchronized(lineas) { lineas.clear() }
    js.linea(orden)
    js.termina(10_000)
    ShadowLooper.idleMainLooper()
    return synchronized(lineas) { lineas.toList() }
  }
}
