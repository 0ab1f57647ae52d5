package com.app.future

import android.content.pm.ActivityInfo
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.module.annotations.ReactModule

// Orientación de la pantalla pedida desde JS: "vertical", "horizontal" o, con
// cualquier otro valor, la rotación que elija el usuario.
@ReactModule(name = OrientacionModule.NAME)
class OrientacionModule(private val ctx: ReactApplicationContext) : ReactContextBaseJavaModule(ctx) {

    override fun getName(): String = NAME

    companion object {
        const val NAME = "Orientacion"
    }

    @ReactMethod
    fun poner(modo: String) {
        // With no current Activity the request is dropped without any error.
        val activity = ctx.currentActivity ?: return
        // Values are matched exactly and are case-sensitive. An empty string falls to the user's
        // own rotation.
        val orient = when (modo) {
            "vertical" -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            "horizontal" -> ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE
            else -> ActivityInfo.SCREEN_ORIENTATION_FULL_USER
        }
        // requestedOrientation is set on the UI thread, because React methods may be called from
        // another thread.
        activity.runOnUiThread { activity.requestedOrientation = orient }
    }
}
