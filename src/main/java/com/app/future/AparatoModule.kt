/*
 * Gives React Native JS, under the name "Aparato", facts about the device. getConstants reports TV
 * detection, touch and picture-in-picture support, and the last process exit. Other methods read
 * key timestamps kept in MainActivity, resolve a host through DnsRobusto on a background thread,
 * and hide the soft keyboard. The MainActivity timestamps are compared with
 * SystemClock.uptimeMillis, so they must be recorded on that clock. The companion helpers
 * esTelevisor and sinDescargas are static and need only a Context.
 */
package com.app.future

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import android.os.SystemClock
import android.util.Log
import android.view.KeyEvent
import android.view.inputmethod.InputMethodManager
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.module.annotations.ReactModule

/**
 * Datos del aparato que el JS no puede saber por su cuenta: tipo de
 * televisor, funciones de hardware, teclas recientes y última salida.
 */
@ReactModule(name = AparatoModule.NAME)
class AparatoModule(private val ctx: ReactApplicationContext) :
  ReactContextBaseJavaModule(ctx) {

  override fun getName() = NAME

  override fun getConstants(): Map<String, Any> {
    // Google TV is detected by whether its launcher package is installed; getPackageInfo throws
    // NameNotFoundException when it is absent, which gives false.
    val googleTv = try {
      ctx.packageManager.getPackageInfo(LANZADOR_GOOGLE_TV, 0)
      true
    } catch (e: PackageManager.NameNotFoundException) {
      false
    }
    val pip = ctx.packageManager
      .hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)
    val sinTactil = !ctx.packageManager
      .hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)
    val esTv = esTelevisor(ctx)
    return mapOf(
      "googleTV" to googleTv,
      "pip" to pip,
      "esTV" to esTv,
      "sinTactil" to sinTactil,
      "tienda" to false,
      "ultimaSalida" to ultimaSalida(),
    )
  }

  /**
   * Motivo de la última salida del proceso; si fue un ANR se adjunta el
   * comienzo de la traza.
   */
  private fun ultimaSalida(): Map<String, Any> {
    // getHistoricalProcessExitReasons exists only from API 30 (R), so older devices get an empty
    // map.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return emptyMap()
    val info = try {
      val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
      // Asks for at most one record, the most recent exit of this package; when there is none, the
      // result is an empty map.
      am.getHistoricalProcessExitReasons(ctx.packageName, 0, 1)
        .firstOrNull() ?: return emptyMap()
    } catch (e: Exception) {
      return emptyMap()
    }
    val traza = if (info.reason == ApplicationExitInfo.REASON_ANR) {
      try {
        // The trace is read only for ANR exits and cut to its first 3000 characters; a null stream
        // or a read error gives an empty string.
        info.traceInputStream?.use { it.readBytes().decodeToString().take(3000) } ?: ""
      } catch (e: Exception) {
        ""
      }
    } else {
      ""
    }
    return try {
      // The timestamp is sent as a Double because the bridge has no long type. pss and rss come in
      // kilobytes and are divided by 1024, so 204800 becomes 200.
      mapOf(
        "t" to info.timestamp.toDouble(),
        "razon" to info.reason,
        "estado" to info.status,
        "importancia" to info.importance,
        "pss" to (info.pss / 1024).toInt(),
        "rss" to (info.rss / 1024).toInt(),
        "texto" to (info.description ?: ""),
        "traza" to traza,
      )
    } catch (e: Exception) {
      emptyMap()
    }
  }

  @ReactMethod
  fun saleArriba(promesa: Promise) {
    promesa.resolve(salioPorArriba())
  }

  @ReactMethod(isBlockingSynchronousMethod = true)
  fun saleArribaYa(): Boolean = salioPorArriba()

  // La última tecla vista antes del IME fue flecha arriba, hace como mucho 800 ms.
  private fun salioPorArriba(): Boolean {
    // Both MainActivity values are compared against uptimeMillis, so a gap in the future shows up
    // as a negative number.
    val hace = SystemClock.uptimeMillis() - MainActivity.ultimaArribaPreIme
    val fueArriba = MainActivity.ultimaTeclaPreIme == KeyEvent.KEYCODE_DPAD_UP
    Log.i(
      "FTECLADO",
      "ultimo ARRIBA hace $hace ms, ultima tecla ${MainActivity.ultimaTeclaPreIme}"
    )
    // The range check also rejects negative gaps. A DPAD_UP seen 500 ms ago gives true, and one
    // seen 900 ms ago gives false.
    return fueArriba && hace in 0L..800L
  }

  @ReactMethod(isBlockingSynchronousMethod = true)
  fun flechaHace(): Double {
    val ultimaFlecha = MainActivity.ultimaFlecha
    // Zero means no arrow has been recorded and is reported as -1; otherwise the result is the
    // milliseconds since the last arrow.
    if (ultimaFlecha == 0L) return -1.0
    return (SystemClock.uptimeMillis() - ultimaFlecha).toDouble()
  }

  @ReactMethod
  fun resuelve(host: String, promesa: Promise) {
    // The lookup runs on a new thread so the blocking DNS call does not hold the calling thread;
    // any Throwable rejects with code "dns".
    Thread {
      try {
        val direcciones = DnsRobusto.lookup(host)
        val arreglo = Arguments.createArray()
        for (direccion in direcciones) {
          arreglo.pushString(direccion.hostAddress)
        }
        promesa.resolve(arreglo)
      } catch (e: Throwable) {
        promesa.reject("dns", e.message ?: "sin direccion")
      }
    }.start()
  }

  @ReactMethod
  fun cierraTeclado() {
    val actividad = reactApplicationContext.currentActivity ?: return
    // Hiding the keyboard is posted to the UI thread. With no current activity the call does
    // nothing, and errors are swallowed.
    actividad.runOnUiThread {
      try {
        val imm = actividad.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(actividad.window.decorView.windowToken, 0)
      } catch (_: Throwable) {
      }
    }
  }

  companion object {
    const val NAME = "Aparato"
    private const val LANZADOR_GOOGLE_TV = "com.google.android.apps.tv.launcherx"

    fun esTelevisor(ctx: Context): Boolean {
      val pm = ctx.packageManager
      val modoTv = try {
        val ui = ctx.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
        ui.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
      } catch (e: Exception) {
        false
      }
      val leanback = pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
        pm.hasSystemFeature("android.hardware.type.television")
      val fireTv = pm.hasSystemFeature("amazon.hardware.fire_tv")
      val tactil = pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)
      // A device counts as a TV if any signal matches, including the lack of a touchscreen alone.
      return modoTv || leanback || fireTv || !tactil
    }

    // Televisores y aparatos Fire TV (modelos "AFT") no ofrecen descargas.
    fun sinDescargas(ctx: Context): Boolean {
      if (esTelevisor(ctx)) return true
      return try {
        (Build.MODEL ?: "").startsWith("AFT", ignoreCase = true)
      } catch (e: Throwable) {
        false
      }
    }
  }
}
