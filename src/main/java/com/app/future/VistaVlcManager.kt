/*
 * Exposes VistaVlc to React Native. The fuente, pausado and volumen props go to the view's
 * setters, four commands call its methods, and topEstado, topAvance, topPistas and topPip map to
 * the onEstado, onAvance, onPistas and onPip callbacks. Dropping a view releases its player before
 * the base cleanup.
 */
package com.app.future

import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp

class VistaVlcManager : SimpleViewManager<VistaVlc>() {
    override fun getName() = "VistaVlc"

    override fun createViewInstance(ctx: ThemedReactContext) = VistaVlc(ctx)

    override fun onDropViewInstance(view: VistaVlc) {
        // Libera el reproductor al quitar la vista.
        view.libera()
        super.onDropViewInstance(view)
    }

    @ReactProp(name = "fuente")
    fun setFuente(v: VistaVlc, f: ReadableMap?) = v.setFuente(f)

    @ReactProp(name = "pausado")
    fun setPausado(v: VistaVlc, p: Boolean) = v.setPausado(p)

    /**
     * A missing or removed volumen prop gives the view 1, full volume.
     */
    @ReactProp(name = "volumen", defaultFloat = 1f)
    fun setVolumen(v: VistaVlc, x: Float) = v.setVolumen(x)

    override fun getExportedCustomDirectEventTypeConstants(): MutableMap<String, Any> = mutableMapOf(
        "topEstado" to mapOf("registrationName" to "onEstado"),
        "topAvance" to mapOf("registrationName" to "onAvance"),
        "topPistas" to mapOf("registrationName" to "onPistas"),
        "topPip" to mapOf("registrationName" to "onPip")
    )

    override fun receiveCommand(v: VistaVlc, commandId: String, args: ReadableArray?) {
        // Missing arguments fall back to 0.0 or an empty string, and unknown command ids are
        // ignored.
        when (commandId) {
            "reintentar" -> v.abrir()
            "buscar" -> v.buscar(args?.getDouble(0) ?: 0.0)
            "pistaAudio" -> v.pistaAudio(args?.getString(0) ?: "")
            "pistaSub" -> v.pistaSub(args?.getString(0) ?: "")
        }
    }
}
