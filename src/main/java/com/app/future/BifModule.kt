package com.app.future

import android.content.Context
import android.util.Base64
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.module.annotations.ReactModule
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.facebook.react.modules.network.OkHttpClientProvider
import java.io.File
import java.io.RandomAccessFile
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread
import okhttp3.Request

// Modulo nativo de React que baja ficheros .bif a la cache (cacheDir/bif),
// avisa del avance por el emisor de eventos y luego sirve trozos del fichero
// en base64.
//
// Disco: en cada descarga borra los .bif viejos y cualquier .part que no sea
// de una descarga en curso.
@ReactModule(name = BifModule.NAME)
class BifModule(private val ctx: ReactApplicationContext) : ReactContextBaseJavaModule(ctx) {

    companion object {
        const val NAME = "Bif"
        private const val EVENTO = "BifProgreso"

        // Descargas en curso (con su .part).
        private val enCurso: MutableSet<Bajada> = ConcurrentHashMap.newKeySet()
        /**
         * Each download adds a fresh number to its .part name, so two downloads of the same key
         * never share a file, e.g. "k.7.part" and "k.8.part".
         */
        private val serie = AtomicLong()

        // Cuantos .bif se conservan en la carpeta, contando el de la descarga actual.
        private const val MAXIMO_GUARDADOS = 1

        // Ordena la limpieza de la carpeta con el cierre de las descargas.
        private val cerrojo = Any()

        // Ficheros que no hay que tocar: los .part de las descargas en curso
        // que no se han cancelado.
        private fun vivos(): Set<String> =
            enCurso.asSequence().filter { !it.cancelada }.map { it.parcial.name }.toSet()

        private fun carpetaDe(c: Context): File {
            return File(c.cacheDir, "bif")
        }

        // Borra todo lo que haya en la carpeta salvo los .part de descargas vivas.
        // Bajo [cerrojo] para ordenarse con descargar() y la limpieza por descarga.
        fun borrarRestos(c: Context) {
            try {
                // Files of cancelled downloads are not protected here, because vivos() skips them.
                // Any finished .bif is deleted as well.
                synchronized(cerrojo) {
                    // Los ficheros con su descarga en curso no se borran.
                    val protegidos = vivos()
                    carpetaDe(c).listFiles()?.forEach { f ->
                        if (f.name !in protegidos) { runCatching { f.delete() } }
                    }
                }
            } catch (_: Throwable) {
            }
        }
    }

    override fun getName(): String = NAME

    private fun carpeta(): File = carpetaDe(ctx).apply { mkdirs() }

    private class Bajada(
        val clave: String,
        // .part exclusivo de ESTA descarga, para que dos claves nunca compitan
        // por el mismo fichero.
        val parcial: File,
    ) {
        @Volatile var cancelada: Boolean = false
    }

    // Envia al lado JS el porcentaje bajado de esa clave.
    private fun avisar(clave: String, pct: Int) {
        val mapa = Arguments.createMap()
        mapa.putString("clave", clave)
        mapa.putInt("pct", pct)
        try {
            ctx.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                .emit(EVENTO, mapa)
        } catch (_: Throwable) {
            // Sin emisor de eventos el avance se pierde sin tumbar la descarga.
        }
    }

    // Borra los .part que no son de descargas vivas y deja como mucho
    // MAXIMO_GUARDADOS .bif contando el de `excepto`.
    private fun limpiar(excepto: String) {
        try {
            synchronized(cerrojo) {
                carpeta().listFiles()?.let { archivos ->
                    // .part huerfanos que NO estan en uso (borrar uno vivo
                    // abortaria su descarga).
                    val protegidos = vivos()
                    archivos.filter { it.name.endsWith(".part") && it.name !in protegidos }
                        .forEach { it.delete() }
                    // The .bif for excepto is left out of this list and counts as the one kept.
                    // With MAXIMO_GUARDADOS = 1 the drop is drop(0), so every other .bif is
                    // deleted.
                    archivos.filter { it.name.endsWith(".bif") && it.name != "$excepto.bif" }
                        .sortedByDescending { it.lastModified() }
                        .drop(MAXIMO_GUARDADOS - 1)
                        .forEach { it.delete() }
                }
            }
        } catch (_: Throwable) {
        }
    }

    // Baja a disco la URL del .bif y resuelve con la ruta local y el tamano.
    @ReactMethod
    fun descargar(url: String, clave: String, promesa: Promise) {
        // un .bif ya bajado se sirve tal cual y se marca como reciente
        val ya = File(carpeta(), "$clave.bif")
        // A file of 64 bytes or less is not treated as downloaded. It is fetched again, and the
        // rename below replaces it.
        if (ya.exists() && ya.length() > 64) {
            // This refreshes the mtime so the file sorts as the newest in limpiar().
            ya.setLastModified(System.currentTimeMillis())
            promesa.resolve(Arguments.createMap().apply {
                putString("ruta", ya.absolutePath)
                putDouble("tamano", ya.length().toDouble())
            })
            return
        }
        // .part exclusivo de esta descarga: no toca los de otras claves.
        val parcial = File(carpeta(), "$clave.${serie.incrementAndGet()}.part")
        // The download is registered before the thread starts. That way cancelar() can already
        // find it, and other cleanups already protect its .part name.
        val bajada = Bajada(clave, parcial).also { enCurso.add(it) }
        thread(name = "bif-$clave") {
            try {
                limpiar(excepto = clave)
                val req = Request.Builder().url(url).build()
                OkHttpClientProvider.getOkHttpClient().newCall(req).execute().use { resp ->
                    if (!resp.isSuccessful) {
                        promesa.reject("http", "HTTP ${resp.code}")
                        return@thread
                    }
                    val cuerpo = resp.body ?: run {
                        promesa.reject("http", "sin cuerpo")
                        return@thread
                    }
                    // The value is -1 when the server sends no length. In that case no progress is
                    // reported and the length check below is skipped.
                    val total = cuerpo.contentLength()
                    var hecho = 0L
                    var ultimo = -1
                    cuerpo.byteStream().use { entrada ->
                        parcial.outputStream().use { salida ->
                            val buf = ByteArray(64 * 1024)
                            while (true) {
                                // cancelada: se corta antes de seguir leyendo
                                if (bajada.cancelada) {
                                    promesa.reject("cancelada", "cancelada")
                                    parcial.delete()
                                    return@thread
                                }
                                // OkHttp throws when the body ends before its length; that is a
                                // short body too, checked below.
                                val tramo = try { entrada.read(buf) } catch (_: java.net.ProtocolException) { -1 }
                                // read() returns -1 at the end of the stream. A zero-byte read
                                // also ends the loop.
                                if (tramo <= 0) break
                                salida.write(buf, 0, tramo)
                                hecho += tramo
                                if (total > 0) {
                                    // The product is computed in Long before toInt. For example,
                                    // 32768 * 100 / 65536 gives 50. An event is sent only when the
                                    // value changes, so there are at most 101.
                                    val pct = (hecho * 100 / total).toInt()
                                    if (pct != ultimo) {
                                        ultimo = pct
                                        avisar(clave, pct)
                                    }
                                }
                            }
                        }
                    }
                    // Si el servidor declaro longitud y el cuerpo se quedo
                    // corto, el .part no vale.
                    if (total > 0 && hecho != total) {
                        parcial.delete()
                        promesa.reject("corta", "descarga incompleta")
                        return@thread
                    }
                    // Toma el cerrojo por si otra descarga se puso a limpiar
                    // entre medias.
                    synchronized(cerrojo) {
                        // Una cancelacion llegada tras terminar la lectura no
                        // debe revivir el .bif con el renameTo.
                        if (bajada.cancelada) {
                            parcial.delete()
                            promesa.reject("cancelada", "cancelada")
                            return@thread
                        }
                        if (!parcial.renameTo(ya)) {
                            parcial.delete()
                            promesa.reject("disco", "no se pudo guardar")
                            return@thread
                        }
                    }
                    // JS may receive 100 twice, once from the loop and once here.
                    avisar(clave, 100)
                    promesa.resolve(Arguments.createMap().apply {
                        putString("ruta", ya.absolutePath)
                        putDouble("tamano", ya.length().toDouble())
                    })
                }
            } catch (t: Throwable) {
                try { parcial.delete() } catch (_: Throwable) {}
                // If the message is empty, a fixed text is used instead.
                promesa.reject("descarga", sinRastro(t.message).ifEmpty { "fallo la descarga" }, t)
            } finally {
                // This runs on every exit, including the early returns. After it runs, the .part
                // name is no longer protected from cleanup.
                enCurso.remove(bajada)
            }
        }
    }

    // Marca como canceladas las descargas de esa clave; el propio hilo de la
    // descarga borra su .part. Un .bif ya guardado se queda.
    @ReactMethod
    fun cancelar(clave: String) {
        // This only sets a flag. The download thread checks it before each read and again before
        // the rename. A download already past the rename finishes normally.
        enCurso.forEach { if (it.clave == clave) it.cancelada = true }
    }

    // Cancela todas las bajadas y vacia la carpeta.
    @ReactMethod
    fun borrarTodo(promesa: Promise) {
        try {
            enCurso.forEach { it.cancelada = true }
            borrarRestos(ctx)
        } catch (_: Throwable) {
        }
        // The promise always resolves true, even if some deletions failed.
        promesa.resolve(true)
    }

    // Lee [desde,hasta) del .bif ya bajado y lo da en base64. Rango <= 4MB.
    // Se hace en un hilo aparte.
    @ReactMethod
    fun trozo(ruta: String, desde: Double, hasta: Double, promesa: Promise) {
        thread(name = "bif-trozo") {
            val d = desde.toLong()
            // JS numbers arrive as Double and are truncated to Long. The range is half-open, so 0
            // to 10 reads 10 bytes.
            val largo = (hasta.toLong() - d).toInt()
            // The cap is 4 * 1024 * 1024 = 4194304 bytes.
            if (largo <= 0 || largo > 4 * 1024 * 1024) {
                promesa.reject("rango", "rango invalido")
                return@thread
            }
            try {
                RandomAccessFile(ruta, "r").use { f ->
                    f.seek(d)
                    val buf = ByteArray(largo)
                    // If the file ends before hasta, this throws and the promise is rejected with
                    // "lectura".
                    f.readFully(buf)
                    // NO_WRAP keeps the base64 output on a single line, with no line breaks.
                    promesa.resolve(Base64.encodeToString(buf, Base64.NO_WRAP))
                }
            } catch (t: Throwable) {
                promesa.reject("lectura", sinRastro(t.message).ifEmpty { "no se pudo leer" }, t)
            }
        }
    }

    // Requeridos por NativeEventEmitter del lado JS.
    @ReactMethod fun addListener(evento: String) {}
    @ReactMethod fun removeListeners(cuantos: Double) {}
}
