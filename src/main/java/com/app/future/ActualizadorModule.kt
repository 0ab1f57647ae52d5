package com.app.future

import android.Manifest
import android.app.ActivityOptions
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.module.annotations.ReactModule
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

// Auto-actualizador: baja un APK nuevo al cache del app y lo instala.
@ReactModule(name = ActualizadorModule.NAME)
class ActualizadorModule(private val ctx: ReactApplicationContext) :
  ReactContextBaseJavaModule(ctx) {

  companion object {
    const val NAME = "Actualizador"
    // El nombre con el que se guarda el APK bajado en el cache del app.
    const val ARCHIVO = "actualizacion.apk"
    private const val EVENTO = "ActualizadorProgreso"

    // Hay una descarga de actualizaciones sobre la marcha.
    @Volatile var bajando = false

    // Avisa al JS el resultado de una instalacion de sesion. Si el app no
    // esta vivo, el mensaje se pierde.
    fun avisarResultado(ctx: Context, estado: Int, mensaje: String?) {
      try {
        val app = ctx.applicationContext as? MainApplication ?: return
        val rn = app.reactHost.currentReactContext ?: return
        val evt = Arguments.createMap()
        evt.putInt("estado", estado)
        evt.putString("mensaje", mensaje ?: "")
        rn.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
          .emit("ActualizadorResultado", evt)
      } catch (_: Throwable) {}
    }
  }

  override fun getName(): String = NAME

  // Cuanto ya bajo el APK: {pct 0..100, bytes, total}.
  private fun avisar(pct: Int, bytes: Long, total: Long) {
    val e = Arguments.createMap()
    e.putInt("pct", pct)
    e.putDouble("bytes", bytes.toDouble())
    e.putDouble("total", total.toDouble())
    try {
      ctx.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java).emit(EVENTO, e)
    } catch (_: Throwable) {}
  }

  // ¿El app puede instalar paquetes? Desde Android 8 el usuario tiene que
  // permitirlo; Android 7 o menos permite siempre.
  @ReactMethod
  fun puedeInstalar(promesa: Promise) {
    try {
      promesa.resolve(
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.packageManager.canRequestPackageInstalls()
        else true
      )
    } catch (_: Throwable) {
      promesa.resolve(false)
    }
  }

  // Abre la pantalla de "permitir instalacion de este origen" para que el usuario
  // active el permiso y no tenga que buscarlo a mano.
  // En Android 7 o menos abre los ajustes generales de seguridad.
  @ReactMethod
  fun abrirAjustesInstalacion(promesa: Promise) {
    try {
      val intent =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
          Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:${ctx.packageName}")
          )
        else Intent(Settings.ACTION_SECURITY_SETTINGS)
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      ctx.startActivity(intent)
      promesa.resolve(true)
    } catch (e: Throwable) {
      promesa.reject("ajustes", e.message ?: "no se pudo abrir", e)
    }
  }

  // Lee la version de un APK (archivo en disco); "" si no se puede leer.
  @ReactMethod
  fun versionDeApk(ruta: String, promesa: Promise) {
    try {
      val pm = ctx.packageManager
      val pi =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
          pm.getPackageArchiveInfo(ruta, PackageManager.PackageInfoFlags.of(0))
        else @Suppress("DEPRECATION") pm.getPackageArchiveInfo(ruta, 0)
      promesa.resolve(pi?.versionName ?: "")
    } catch (_: Exception) {
      promesa.resolve("")
    }
  }

  // Baja el APK de `url` al cache del app. Resuelve con la ruta del archivo o
  // rechaza.
  @ReactMethod
  fun descargar(url: String, promesa: Promise) {
    // Una sola descarga a la vez: todas escriben el mismo archivo.
    if (bajando) { promesa.reject("descarga", "ya hay una descarga en curso"); return }
    bajando = true
    thread(name = "actualizador") {
      var con: HttpURLConnection? = null
      try {
        val apk = File(ctx.cacheDir, ARCHIVO)
        if (apk.exists()) apk.delete()

        con = (URL(url).openConnection() as HttpURLConnection).apply {
          connectTimeout = 30_000
          readTimeout = 60_000
          instanceFollowRedirects = true
          requestMethod = "GET"
        }
        con.connect()
        if (con.responseCode !in 200..299) {
          promesa.reject("http", "HTTP ${con.responseCode}")
          return@thread
        }
        val total = con.contentLength.toLong()
        var got = 0L
        var lastPct = -1
        con.inputStream.use { input ->
          apk.outputStream().use { out ->
            val buf = ByteArray(64 * 1024)
            while (true) {
              val n = input.read(buf)
              if (n <= 0) break
              out.write(buf, 0, n)
              got += n
              val pct = if (total > 0) (got * 100 / total).toInt() else 0
              if (pct != lastPct) {
                lastPct = pct
                avisar(pct, got, total)
              }
            }
          }
        }

        // Aca solo se comprueba que la descarga este completa y que sea un
        // paquete del mismo app; si no, se borra.
        if (total > 0 && got != total) {
          apk.delete()
          promesa.reject("descarga", "descarga incompleta (${got} de ${total})")
          return@thread
        }
        val pi =
          try {
            @Suppress("DEPRECATION") ctx.packageManager.getPackageArchiveInfo(apk.absolutePath, 0)
          } catch (_: Throwable) {
            null
          }
        if (pi?.packageName != ctx.packageName) {
          apk.delete()
          promesa.reject("descarga", "el paquete descargado no es valido")
          return@thread
        }
        promesa.resolve(apk.absolutePath)
      } catch (e: Throwable) {
        promesa.reject("descarga", sinRastro(e.message).ifEmpty { "fallo la descarga" }, e)
      } finally {
        bajando = false
        runCatching { con?.disconnect() }
      }
    }
  }

  // Instala un APK ya bajado. Primero prueba el instalador del sistema por
  // intent; si nadie lo abre, usa una sesion de PackageInstaller y, si esta
  // falla, vuelve al intent.
  @ReactMethod
  fun instalar(ruta: String, promesa: Promise) {
    // Android 13+: pide el permiso de notificaciones si falta.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      try {
        val act = ctx.currentActivity
        if (act != null &&
          act.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
          act.runOnUiThread {
            try {
              act.requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 7002)
            } catch (_: Throwable) {}
          }
        }
      } catch (_: Throwable) {}
    }

    try {
      val file = File(ruta)
      if (file.exists()) {
        val apk = FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", file)
        val view = Intent(Intent.ACTION_VIEW)
        view.setDataAndType(apk, "application/vnd.android.package-archive")
        view.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        view.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        view.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true)
        view.putExtra(Intent.EXTRA_RETURN_RESULT, false)
        if (view.resolveActivity(ctx.packageManager) != null) {
          ctx.startActivity(view)
          promesa.resolve(true)
          return
        }
      }
    } catch (_: Throwable) {}

    // Instalacion por sesion: el resultado llega por broadcast a InstalacionReceiver.
    thread(name = "actualizador-instalar") {
      var sessionId = -1
      try {
        val file = File(ruta)
        if (!file.exists()) {
          promesa.reject("instalar", "el paquete no esta")
          return@thread
        }
        val pm = ctx.packageManager
        val installer = pm.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        params.setAppPackageName(ctx.packageName)
        try {
          val ai = pm.getApplicationInfo(ctx.packageName, 0)
          params.setAppLabel(pm.getApplicationLabel(ai))
          val drawable = pm.getApplicationIcon(ai)
          val bmp =
            if (drawable is BitmapDrawable) drawable.bitmap
            else {
              val b = Bitmap.createBitmap(192, 192, Bitmap.Config.ARGB_8888)
              val c = Canvas(b)
              drawable.setBounds(0, 0, 192, 192)
              drawable.draw(c)
              b
            }
          params.setAppIcon(bmp)
        } catch (_: Throwable) {}
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
          params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_REQUIRED)
        }
        sessionId = installer.createSession(params)
        installer.openSession(sessionId).use { session ->
          session.openWrite("base.apk", 0, file.length()).use { out ->
            file.inputStream().use { it.copyTo(out, 256 * 1024) }
            session.fsync(out)
          }
          val intent =
            Intent(ctx, InstalacionReceiver::class.java)
              .setAction(InstalacionReceiver.ACCION)
              .setPackage(ctx.packageName)
          // Para relanzar la app al terminar: la actividad de TV (leanback) o,
          // si no, la de lanzador.
          try {
            var launch = pm.getLeanbackLaunchIntentForPackage(ctx.packageName)
            if (launch == null) launch = pm.getLaunchIntentForPackage(ctx.packageName)
            if (launch != null) {
              launch.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or
                  Intent.FLAG_ACTIVITY_CLEAR_TASK
              )
              val piFlags =
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
              val opts =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) // Android 14+: permite abrir la actividad desde segundo plano
                  ActivityOptions.makeBasic().setPendingIntentCreatorBackgroundActivityStartMode(
                    ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED
                  ).toBundle()
                else null
              val relanzar =
                PendingIntent.getActivity(ctx, 7001, launch, piFlags, opts)
              intent.putExtra(InstalacionReceiver.EXTRA_RELANZAR, relanzar)
            }
          } catch (_: Throwable) {}
          // El sistema agrega el estado de la sesion al intent: tiene que ser mutable.
          var piFlags = PendingIntent.FLAG_UPDATE_CURRENT
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            piFlags = piFlags or PendingIntent.FLAG_MUTABLE
          }
          val pi =
            PendingIntent.getBroadcast(
              ctx,
              sessionId,
              intent,
              piFlags
            )
          session.commit(pi.intentSender)
          sessionId = -1
        }
        promesa.resolve(true)
      } catch (e: Throwable) {
        // Si la sesion falla, se abandona y se vuelve al instalador del sistema por intent.
        if (sessionId >= 0) runCatching { ctx.packageManager.packageInstaller.abandonSession(sessionId) }
        try {
          val file = File(ruta)
          val apk = FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", file)
          val view = Intent(Intent.ACTION_VIEW)
          view.setDataAndType(apk, "application/vnd.android.package-archive")
          view.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
          ctx.startActivity(view)
          promesa.resolve(true)
        } catch (_: Throwable) {
          promesa.reject("instalar", e.message ?: "no se pudo instalar", e)
        }
      }
    }
  }

  // Requeridos por NativeEventEmitter en JS.
  @ReactMethod fun addListener(evento: String) {}
  @ReactMethod fun removeListeners(cuantos: Double) {}
}

// Quita del mensaje de error URLs, IPs, rutas y hosts antes de mostrarlo.
fun sinRastro(msg: String?): String {
  if (msg == null) return ""
  val sinUrls = Regex("[a-z][a-z0-9+.\\-]*://\\S+", RegexOption.IGNORE_CASE).replace(msg, "")
  val sinIps = Regex("\\b\\d{1,3}(?:\\.\\d{1,3}){3}(?::\\d+)?\\b").replace(sinUrls, "")
  val sinRutas = Regex("(?:/[\\w.\\-]+){2,}/?").replace(sinIps, "")
  val sinHosts = Regex(
    "\\b(?:[a-z0-9](?:[a-z0-9\\-]*[a-z0-9])?\\.)+[a-z]{2,}\\b",
    RegexOption.IGNORE_CASE
  ).replace(sinRutas, "")
  val sinComillas = Regex("[\"'\\u201c\\u201d]\\s*[\"'\\u201c\\u201d]").replace(sinHosts, "")
  return Regex("\\s{2,}").replace(sinComillas, " ").trim().trim(',', ':', ';', '-', ' ')
}
