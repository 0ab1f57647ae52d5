package com.app.future

import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.events.Event

/** Evento del reproductor VLC con nombre y datos que se le pasa a JS. */
class EvVlc(surfaceId: Int, viewTag: Int, private val nombre: String, private val datos: WritableMap) :
    Event<EvVlc>(surfaceId, viewTag) {
    /**
     * The name is set per instance, so one class carries every event type.
     */
    override fun getEventName() = nombre
    override fun getEventData() = datos
}
