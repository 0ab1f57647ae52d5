package com.app.future

import android.app.Activity
import sustitutos.reactnative.Inicio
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
}
