package com.app.future

import android.media.MediaDrm
import android.util.Log
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.module.annotations.ReactModule
import java.security.MessageDigest
import java.util.UUID
import kotlin.concurrent.thread

@ReactModule(name = EquipoModule.NAME)
class EquipoModule(ctx: ReactApplicationContext) : ReactContextBaseJavaModule(ctx) {

  override fun getName() = NAME

  /**
   * idFuerte: identificador del equipo físico, el hash SHA-256 (con sal)
   * del deviceUniqueId de Widevine. Se calcula una vez en un hilo aparte y
   * se guarda en memoria.
   * @param promesa resuelve "wv1:" más el hash en hex, o "" si no hay id.
   */
  @ReactMethod
  fun idFuerte(promesa: Promise) {
    // Fast path: once a value is cached, it is returned without taking the lock or starting a
    // thread.
    guardado?.let { promesa.resolve(it); return }
    thread(name = "equipo-id", isDaemon = true) {
      // The lock makes concurrent calls read Widevine only once. An empty result is not cached, so
      // a later call tries again.
      val id = synchronized(candado) {
        guardado ?: leerWidevine().also { if (it.isNotEmpty()) guardado = it }
      }
      // Any error from resolving the promise is swallowed so the daemon thread ends quietly.
      try { promesa.resolve(id) } catch (_: Throwable) {}
    }
  }

  /** Siempre resuelve vacío. */
  @ReactMethod
  fun tokenDeviceCheck(promesa: Promise) {
    promesa.resolve("")
  }

  /**
   * Id Widevine hasheado; "" si no se puede leer (el fallo queda en logcat).
   */
  private fun leerWidevine(): String {
      var md: MediaDrm? = null
      return try {
        md = MediaDrm(WIDEVINE)
        val uid = md.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID)
        if (uid.isEmpty()) return ""
        val hash = MessageDigest.getInstance("SHA-256")
        hash.update(SAL.toByteArray())
        hash.update(uid)
        "wv1:" + hash.digest().joinToString("") { "%02x".format(it.toInt() and 0xff) }
      } catch (t: Throwable) {
        Log.w(TAG, "Equipo: sin id de Widevine (${t.javaClass.simpleName}: ${t.message})")
        ""
      } finally {
        // The MediaDrm session is released on every path, including failure.
        try { md?.release() } catch (_: Throwable) {}
      }
    }

  companion object {
    const val NAME = "Equipo"
    private const val TAG = "FuturePlayer"

    // Sal del hash: cambiarla cambia el id de cada equipo.
    private const val SAL = "ejemplo-equipo-wv1|"

    /**
     * Held in the companion object, so all module instances share one cached id.
     */
    @Volatile private var guardado: String? = null
    private val candado = Any()
    private val WIDEVINE = UUID.fromString("edef8ba9-79d6-4ace-a3c8-27dcd51d21ed")
  }
}
