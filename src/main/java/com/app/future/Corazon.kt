package com.app.future

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.view.View

// Red heart over a translucent black circle, drawn with Canvas. Scales with the
// size of the view.
internal class Corazon(ctx: Context) : View(ctx) {
  private val fondo = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    // An alpha of 0xCD is 205/255, which is about 80% opaque.
    color = Color.argb(0xCD, 0, 0, 0)
  }
  private val rojo = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    color = Color.rgb(0xFF, 0x28, 0x3C)
  }
  private val p = Path()

  /**
   * The path is reused and reset on each draw instead of being allocated.
   */
  override fun onDraw(c: Canvas) {
    val ancho = width.toFloat()
    val alto = height.toFloat()
    val r = ancho / 2f
    // translucent black circle
    c.drawCircle(r, alto / 2f, r, fondo)

    // heart centered in the view
    val w = ancho * 0.5f
    // The heart is half the view width, and its height is 0.9 of that. For a 100x100 view: w=50,
    // left=25, h=45, top=27.5.
    val left = (ancho - w) / 2f
    val h = w * 0.9f
    val top = (alto - h) / 2f
    p.reset()
    p.moveTo(left + w / 2f, top + w * 0.92f) // bottom tip
    p.cubicTo(left - w * 0.10f, top + w * 0.45f,
              left + w * 0.10f, top - w * 0.05f,
              left + w / 2f, top + w * 0.25f) // left half
    p.cubicTo(left + w * 0.90f, top - w * 0.05f,
              left + w * 1.10f, top + w * 0.45f,
              left + w / 2f, top + w * 0.92f) // right half
    c.drawPath(p, rojo)
  }
}
