package com.app.future

import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import java.util.WeakHashMap

// Engancha las ventanas que no son la de la actividad (diálogos, etc.) para que sus
// teclas pasen por MainActivity.teclaEn. Usa la API oculta WindowManagerGlobal.
internal object VentanasEncima {
    /**
     * Weak keys let closed windows be collected without this map holding them.
     */
    private val enganchadas = WeakHashMap<Window, Boolean>()
 
    fun engancha(act: MainActivity) {
        try {
            val globalCls = Class.forName("android.view.WindowManagerGlobal")
            val global = globalCls.getMethod("getInstance").invoke(null)
            val f = globalCls.getDeclaredField("mViews").also { it.isAccessible = true }
            val views = f.get(global) as? List<View> ?: return
            // Iterates a copy because the global list changes as windows open and close.
            for (root in views.toList()) {
                // The activity's own window is skipped; only other windows are wrapped.
                if (root === act.window.decorView) continue
                val win = ventanaDe(root) ?: continue
                if (win in enganchadas) continue // ya envuelta
                // A window with no callback yet is left unmarked, so a later call can wrap it.
                val base = win.callback ?: continue
                win.setCallback(Envuelta(base, act, win))
                enganchadas[win] = true
                apaga(root) // sin sonidos de clic en la ventana enganchada
            }
        } catch (_: Throwable) {
            // API interna no disponible: se sigue sin enganchar.
        }
    }
 
    // Busca el campo mWindow en la jerarquía de clases de la vista raíz.
    private fun ventanaDe(raiz: View): Window? = try {
        var c: Class<*>? = raiz.javaClass
        var win: Window? = null
        // Walks up the superclasses because the field may be declared on a parent class, stopping
        // at the first Window found.
        while (c != null && win == null) {
            try {
                val f = c.getDeclaredField("mWindow").also { it.isAccessible = true }
                win = f.get(raiz) as? Window
            } catch (_: NoSuchFieldException) {}
            c = c.superclass
        }
        win
    } catch (_: Throwable) { null }
 
    // Desactiva los efectos de sonido en la vista y todos sus hijos.
    private fun apaga(v: View) {
        v.isSoundEffectsEnabled = false
        if (v is ViewGroup) for (i in 0 until v.childCount) apaga(v.getChildAt(i))
    }

    // Delega todo en el callback original salvo dispatchKeyEvent, que pasa por la actividad.
    private class Envuelta(
        val base: Window.Callback,
        val act: MainActivity,
        val win: Window,
    ) : Window.Callback by base {
        /**
         * Lets the activity see the key first; it receives the original dispatch to call when it
         * does not consume the event.
         */
        override fun dispatchKeyEvent(event: KeyEvent): Boolean =
            act.teclaEn(win, event) { base.dispatchKeyEvent(it) }
    }
}
