package com.app.future

import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp

class ParrillaNativaManager : SimpleViewManager<ParrillaNativa>() {

    override fun getName(): String = "ParrillaNativa"

    override fun createViewInstance(ctx: ThemedReactContext): ParrillaNativa = ParrillaNativa(ctx)

    @ReactProp(name = "medidas")
    fun setMedidas(v: ParrillaNativa, m: ReadableMap?) = v.setMedidas(m)

    @ReactProp(name = "items")
    fun setItems(v: ParrillaNativa, items: ReadableArray?) = v.setItems(items)

    @ReactProp(name = "pie")
    fun setPie(v: ParrillaNativa, texto: String?) = v.setPie(texto)

    /**
     * This writes a value shared by every grid, so the last view to set it wins. When the prop is
     * omitted it stays true.
     */
    @ReactProp(name = "es", defaultBoolean = true)
    fun setEs(v: ParrillaNativa, es: Boolean) { ParrillaNativa.Locale.es = es }

    /**
     * The "top" event names map to the JS props onFoco, onPulsar and so on. The view must dispatch
     * these same names.
     */
    override fun getExportedCustomDirectEventTypeConstants(): MutableMap<String, Any> {
        return mutableMapOf<String, Any>(
            "topFoco" to mapOf("registrationName" to "onFoco"),
            "topPulsar" to mapOf("registrationName" to "onPulsar"),
            "topLargo" to mapOf("registrationName" to "onLargo"),
            "topFinal" to mapOf("registrationName" to "onFinal"),
            "topSalir" to mapOf("registrationName" to "onSalir"),
        )
    }

    /**
     * Only "enfocar" is handled and other commands are ignored. Missing or empty args focus index 0.
     */
    override fun receiveCommand(v: ParrillaNativa, commandId: String, args: ReadableArray?) {
        when (commandId) {
            "enfocar" -> v.enfocar(if (args != null && args.size() > 0) args.getInt(0) else 0)
        }
    }
}
