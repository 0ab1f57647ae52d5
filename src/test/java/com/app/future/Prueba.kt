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
  fun pide(js: LadoJs, lineas: MutableList<String>, orden: String) = recoge(lineas) {
    js.linea(orden)
    js.termina(10_000)
    ShadowLooper.idleMainLooper()
  }

  /** Da las órdenes, deja correr [ms] y devuelve las líneas que llegaron al lado JS. */
  fun tras(js: LadoJs, lineas: MutableList<String>, ms: Long, vararg ordenes: String) = recoge(lineas) {
    ordenes.forEach { js.linea(it) }
    js.esperar(ms)
  }

  private fun recoge(lineas: MutableList<String>, accion: () -> Unit): List<String> {
    synchronized(lineas) { lineas.clear() }
    accion()
    return synchronized(lineas) { lineas.toList() }
  }
}
