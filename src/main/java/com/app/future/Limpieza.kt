package com.app.future

import android.app.Application
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Process
import android.util.Log
import com.facebook.drawee.backends.pipeline.Fresco
import java.io.File
import kotlin.concurrent.thread

/**
 * Limpieza del equipo al arrancar la app, en segundo plano: se borra lo
 * regenerable —un APK de actualización ya instalado, restos de .bif, las
 * descargas en la tele y la caché de imágenes en disco—.
 */
object Limpieza {
    private const val TAG = "FuturePlayer"

    // Hecho esta sesión: con esto alArrancar corre una sola vez.
    @Volatile private var hecha = false

    // Cuánto esperamos, al arrancar, antes de mandar a borrar la caché de
    // imágenes en disco.
    private const val ESPERA_IMAGENES_MS = 20_000L

    /** Llamar al arrancar la app. El trabajo va a un hilo de fondo para no
     *  retrasar el arranque. */
    fun alArrancar(app: Application) {
        // The flag is set before the process check, so a second call never retries, even if the
        // first one returned early.
        if (hecha) return
        hecha = true

        // Below API 28 the process name is not checked, so any process of the app runs the
        // cleanup.
        try {
            // Solo en el proceso principal de la app.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
                Application.getProcessName() != app.packageName) return

            // As a daemon thread it never keeps the process alive. If the process exits during the
            // wait, the image step just does not run.
            thread(name = "limpieza", isDaemon = true) {
                // Que nos pisen lo menos posible.
                try { Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND) } catch (_: Throwable) {}

                // 1) El APK descargado para actualizar, si ya no hace falta.
                paso("apk") { apkDeActualizacion(app) }

                // 2) Restos de fotogramas de previsualización (.bif).
                paso("bif") { BifModule.borrarRestos(app) }

                // 3) descargas/ interna, solo en los equipos sin descargas.
                paso("descargas") { if (AparatoModule.sinDescargas(app)) descargasEnLaTele(app) }

                // 4) Imágenes: después de la espera, y solo si no hay
                //    películas guardadas.
                try {
                    // The image step runs about 20 s after start. An interrupt skips only that
                    // step, because the earlier ones are already done.
                    Thread.sleep(ESPERA_IMAGENES_MS)
                } catch (_: InterruptedException) {
                    return@thread
                }
                // Images are kept while any folder exists under descargas/.
                paso("imagenes") { if (!hayPeliculasGuardadas(app)) imagenesEnDisco() }
            }
        } catch (_: Throwable) {}
    }

    /** Una sola pasada falla sin tirarse abajo: el resto igual corre. */
    private inline fun paso(nombre: String, f: () -> Unit) {
        // A failing step is only logged, so the following steps still run.
        try { f() } catch (e: Throwable) {
            Log.w(TAG, "Limpieza ($nombre): no se pudo", e)
        }
    }

    /** Borra el APK de actualización salvo que sea de este paquete y más
     *  nuevo que la versión instalada. */
    private fun apkDeActualizacion(ctx: Context) {
        // A media bajada el archivo existe pero incompleto: no es basura.
        if (ActualizadorModule.bajando) return
        val apk = File(ctx.cacheDir, ActualizadorModule.ARCHIVO)
        if (!apk.exists()) return

        val pm = ctx.packageManager
        // An unreadable or partial archive gives null and is deleted below.
        val info: PackageInfo? = try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                pm.getPackageArchiveInfo(apk.absolutePath, PackageManager.PackageInfoFlags.of(0L))
            else @Suppress("DEPRECATION") pm.getPackageArchiveInfo(apk.absolutePath, 0)
        } catch (_: Throwable) { null }

        // Solo un APK de ESTE paquete se compara con lo instalado; cualquier
        // otro (o uno ilegible) se borra.
        if (info != null && info.packageName == ctx.packageName) {
            // If this lookup throws, paso logs it and the APK is kept.
            val instalada = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                pm.getPackageInfo(ctx.packageName, PackageManager.PackageInfoFlags.of(0L))
            else @Suppress("DEPRECATION") pm.getPackageInfo(ctx.packageName, 0)

            // Si el archivo es más nuevo que lo instalado, hay una
            // actualización real por instalar: no se toca.
            if (codigo(info) > codigo(instalada)) return
        }
        // Última comprobación antes de borrar: puede haber empezado una bajada.
        if (ActualizadorModule.bajando) return

        // The size is read before deleting, since a deleted file reports 0. Dividing by 1048576
        // gives whole MB, so 3,500,000 bytes logs as 3 MB.
        val peso = apk.length()
        if (apk.delete())
            Log.i(TAG, "Limpieza: APK de actualizacion borrado (${peso / 1048576} MB)")
    }

    /** Código de versión del paquete. */
    @Suppress("DEPRECATION")
    private fun codigo(p: PackageInfo): Long =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) p.longVersionCode else p.versionCode.toLong()

    /** Borra la carpeta descargas/ entera. */
    private fun descargasEnLaTele(ctx: Context) {
        val carpeta = File(ctx.filesDir, "descargas")
        if (!carpeta.exists()) return
        // deleteRecursively can return false after removing only part of the tree. Nothing is
        // logged then.
        if (carpeta.deleteRecursively())
            Log.i(TAG, "Limpieza: descargas borradas (televisor)")
    }

    /** ¿Hay películas bajadas? (carpetas dentro de descargas/ bajo filesDir). */
    private fun hayPeliculasGuardadas(ctx: Context): Boolean =
        File(ctx.filesDir, "descargas").listFiles()?.any { it.isDirectory } == true

    /** Vacía la caché de imágenes de Fresco en disco. */
    private fun imagenesEnDisco() {
        // Without Fresco initialized there is no pipeline to clear, so the step is skipped.
        if (!Fresco.hasBeenInitialized()) return
        Fresco.getImagePipeline().clearDiskCaches()
    }
}
