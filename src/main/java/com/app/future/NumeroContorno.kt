package com.app.future

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.view.View

// Número hueco: contorno blanco sobre un relleno oscuro translúcido. Lo pinta
// Android a resolución nativa, así que queda nítido en cualquier pantalla.
internal class NumeroContorno(ctx: Context, private val fuente: Typeface?) : View(ctx) {
    var texto: String = ""
    var tam: Float = 40f

    private val trazo = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = Color.argb(235, 255, 255, 255)
        strokeJoin = Paint.Join.ROUND
    }
    private val relleno = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = Color.argb(90, 0, 0, 0)
    }

    override fun onDraw(canvas: Canvas) {
        if (texto.isEmpty()) return
        // Size and typeface are reapplied on every draw, so changes to tam take effect at the next
        // redraw.
        listOf(relleno, trazo).forEach {
            it.textSize = tam
            it.typeface = fuente
        }
        // Grosor del contorno proporcional al tamaño del número.
        trazo.strokeWidth = tam * 0.045f
        // With tam 40: stroke 1.8 px, baseline 4.8 px above the bottom, and x 2 px.
        val baseline = height.toFloat() - tam * 0.12f
        val x = tam * 0.05f
        // The fill is drawn first so the outline stays on top of it.
        canvas.drawText(texto, x, baseline, relleno)
        canvas.drawText(texto, x, baseline, trazo)
    }
}
