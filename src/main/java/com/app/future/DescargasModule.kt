package com.app.future

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.module.annotations.ReactModule
import com.facebook.react.modules.network.OkHttpClientProvider
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.concurrent.thread
import okhttp3.Request
import org.json.JSONObject

// descargas cifradas en disco. baja la fuente en streaming (OkHttp, una sola conexion),
// cifra CADA TROZO APENAS LLEGA (AES-GCM con nonce por trozo) y lo escribe a disco:
// nunca queda el archivo en claro. para reproducir, un servidor local en loopback lee
// trozo a trozo y descifra al vuelo.
@ReactModule(name = DescargasModule.NAME)
class DescargasModule(private val ctx: ReactApplicationContext) : ReactContextBaseJavaModule(ctx) {

    override fun getName() = NAME

    // en la tele no hay descargas (lo decide AparatoModule); si falla, se asume que si hay.
    private val enTele: Boolean by lazy { runCatching { AparatoModule.sinDescargas(ctx) }.getOrDefault(false) }

    // base: <filesDir>/descargas. cada contenido una carpeta: <sha256 del content_id>/. ahi va el
    // meta y el archivo de trozos cifrados.
    private fun base(): File = File(ctx.filesDir, "descargas").apply { mkdirs() }

    private fun hashId(s: String): String =
        MessageDigest.getInstance("SHA-256").digest(s.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }

    private fun carpeta(id: String): File = File(base(), hashId(id))

    private fun leeMeta(dir: File): JSONObject? =
        runCatching { JSONObject(File(dir, "meta").readText()) }.getOrNull()

    private fun escribeMeta(dir: File, m: JSONObject) {
        runCatching { File(dir, "meta").writeText(m.toString()) }
    }

    // high-water mark de la hora: la mayor hora vista (issued_at o el "ahora" del js), guardada
    // en disco. horaConfiable nunca devuelve menos que eso, asi atrasar el reloj no reanima
    // descargas vencidas.
    private fun leeHwm(): Long = runCatching { File(base(), "hwm").readText().trim().toLong() }.getOrDefault(0L)
    private fun subeHwm(t: Long) { if (t > leeHwm()) runCatching { File(base(), "hwm").writeText(t.toString()) } }
    private fun horaConfiable(ahora: Long): Long { val h = leeHwm(); return if (h > ahora) h else ahora }

    // clave en hex (64 caracteres) -> 32 bytes; si no es valida, null.
    private fun claveDe(hex: String): ByteArray? =
        if (hex.length != 64) null else runCatching {
            ByteArray(32) { i -> hex.substring(2 * i, 2 * i + 2).toInt(16).toByte() }
        }.getOrNull()

    private fun ponProgreso(id: String, pct: Double, bytes: Long, total: Long, done: Boolean, active: Boolean, error: String) {
        progresos[id] = JSONObject().put("pct", pct).put("bytes", bytes).put("total", total)
            .put("done", done).put("active", active).put("error", error)
    }

    @ReactMethod
    fun iniciar(args: ReadableMap, promesa: Promise) {
        if (enTele) { promesa.reject("", "sin descargas en el televisor"); return }
        val id = args.getString("content_id") ?: return promesa.reject("args", "sin content_id")
        val cek = claveDe(args.getString("cek") ?: "") ?: return promesa.reject("", "cek invalida")
        val urls = mutableListOf<String>()
        val arr = args.getArray("urls")
        if (arr != null) for (i in 0 until arr.size()) arr.getString(i)?.let { urls.add(it) }
        // mientras su hilo sigue (tambien si ya se cancelo y aun no lo vio), no se empieza otro
        if (progresos[id]?.optBoolean("active") == true) return promesa.reject("activa", "ya se esta bajando")

        val dir = carpeta(id).apply { mkdirs() }
        canceladas.remove(id)
        ponProgreso(id, 0.0, 0, 0, false, true, "")

        val meta = JSONObject()
            .put("content_id", id)
            .put("cek", args.getString("cek") ?: "")
            .put("kind", args.getString("kind") ?: "")
            .put("stream_id", if (args.hasKey("stream_id")) args.getDouble("stream_id").toLong() else 0L)
            .put("title", args.getString("title") ?: "")
            .put("img", args.getString("img") ?: "")
            .put("quality", args.getString("quality") ?: "")
            .put("ext", args.getString("ext") ?: "")
            .put("season", if (args.hasKey("season")) args.getDouble("season").toLong() else 0L)
            .put("episode", if (args.hasKey("episode")) args.getDouble("episode").toLong() else 0L)
            .put("issued_at", if (args.hasKey("issued_at")) args.getDouble("issued_at").toLong() else 0L)
            .put("expires_at", if (args.hasKey("expires_at")) args.getDouble("expires_at").toLong() else 0L)
            .put("grace_hours", if (args.hasKey("grace_hours")) args.getDouble("grace_hours").toLong() else 48L)
            .put("", args.getString("") ?: "")
            .put("device_id", args.getString("device_id") ?: "")
            .put("profile_key", args.getString("profile_key") ?: "")
            .put("total_bytes", 0L).put("chunk_size", TROZO).put("done", false)
            .put("urls", org.json.JSONArray(urls))
            .put("ua", args.getString("ua") ?: "")
        escribeMeta(dir, meta)
        subeHwm(meta.optLong("issued_at"))
        File(dir, "trozos").delete()  // limpia un parcial de un intento previo

        arranca(id, dir, meta, cek)
        promesa.resolve(true)
    }

    // arranca el hilo de descarga para un contenido ya con meta+cek en disco. lo usan
    // 'iniciar' (recien creado) y 'reanudar' (reanuda uno existente).
    private fun arranca(id: String, dir: File, meta: JSONObject, cek: ByteArray) {
        val urls = mutableListOf<String>()
        meta.optJSONArray("urls")?.let { for (i in 0 until it.length()) it.optString(i).takeIf { u -> u.isNotBlank() }?.let(urls::add) }
        val ua = meta.optString("ua")
        if (urls.isEmpty()) { ponProgreso(id, 0.0, 0, 0, false, false, "sin fuentes"); return }
        canceladas.remove(id)
        ponProgreso(id, 0.0, yaBajado(dir), 0, false, true, "")

        thread(isDaemon = false, name = "descarga-$id") {
            // si hay parcial, sigue con la misma fuente que lo empezo.
            val fuentes = if (yaBajado(dir) > 0 && meta.optString("url_ok").isNotBlank())
                listOf(meta.optString("url_ok")) else urls
            var error = "sin fuentes"
            for (u in fuentes) {
                try {
                    if (yaBajado(dir) == 0L) {
                        meta.put("url_ok", u); escribeMeta(dir, meta)
                    }
                    val total = bajaCifrando(u, ua, cek, dir, id)
                    meta.put("total_bytes", total).put("done", true); escribeMeta(dir, meta)
                    ponProgreso(id, 100.0, total, total, true, false, "")
                    return@thread
                } catch (e: Throwable) {
                    if (e.message == "__cancel__") { dir.deleteRecursively(); progresos.remove(id); canceladas.remove(id); return@thread }
                    error = e.message ?: "error de red"
                }
            }
            // fallo (sin fuentes o no se pudo bajar): el parcial queda en disco y el meta guarda
            // el ultimo error; "reanudar" lo retoma con Range desde donde quedo.
            val bajado = yaBajado(dir)
            runCatching {
                val m = leeMeta(dir) ?: meta
                m.put("last_error", error)
                m.put("failed_at", System.currentTimeMillis() / 1000)
                File(dir, "meta").writeText(m.toString())
            }
            ponProgreso(id, 0.0, bajado, meta.optLong("total_bytes"), false, false, error)
        }
    }

    // reanuda las descargas incompletas (no done) que no se estan bajando ya. devuelve
    // cuantas arranco o ya estaban activas.
    @ReactMethod
    fun reanudar(promesa: Promise) {
        if (enTele) { promesa.resolve(0); return }
        var n = 0
        base().listFiles()?.forEach { dir ->
            val m = leeMeta(dir) ?: return@forEach
            if (m.optBoolean("done")) return@forEach
            val id = m.optString("content_id").takeIf { it.isNotBlank() } ?: return@forEach
            if (progresos[id]?.optBoolean("active") == true) { n++; return@forEach }
            val cek = claveDe(m.optString("cek")) ?: return@forEach
            arranca(id, dir, m, cek); n++
        }
        promesa.resolve(n)
    }

    // trozos completos ya escritos (de un intento previo cortado) -> bytes planos para reanudar;
    // un trozo a medias se recorta. cada trozo cifrado ocupa trozo + sobre; el sobre es iv(12)+tag(16)=28.
    private fun yaBajado(dir: File): Long {
        val f = File(dir, "trozos")
        if (!f.isFile) return 0L
        val total = f.length()
        val entero = total / (TROZO + SOBRE)
        val tam = entero * (TROZO + SOBRE)
        if (tam != total) runCatching { java.io.RandomAccessFile(f, "rw").use { it.setLength(tam) } }.getOrElse { return 0 }
        return entero * TROZO
    }

    // descarga la url (con Range si hay parcial) y cifra cada trozo apenas lo junta. si se
    // conoce el total (content-length) y no llego entero, falla. devuelve los bytes planos.
    private fun bajaCifrando(url: String, ua: String, cek: ByteArray, dir: File, id: String): Long {
        val salida = File(dir, "trozos")
        var bajado = yaBajado(dir)
        val req = Request.Builder()
            .url(url)
            .header("User-Agent", ua.ifBlank { "" })
        if (bajado > 0) req.header("Range", "bytes=$bajado-")
        OkHttpClientProvider.getOkHttpClient().newCall(req.build()).execute().use { r ->
            if (!r.isSuccessful) throw RuntimeException("http ${r.code}")
            val cuerpo = r.body ?: throw RuntimeException("sin cuerpo")
            val continuando = bajado > 0 && r.code == 206
            if (bajado > 0 && !continuando) {
                // el servidor no acepto el Range: empezar de cero
                runCatching { java.io.RandomAccessFile(salida, "rw").use { it.setLength(0) } }
                bajado = 0L
            }
            val totalFuente = cuerpo.contentLength().let { if (it > 0) it + bajado else 0L }
            val cifra = Cipher.getInstance("AES/GCM/NoPadding")
            val ks = SecretKeySpec(cek, "AES")
            val trozo = ByteArray(TROZO.toInt())
            if (bajado > 0) ponProgreso(id, if (totalFuente > 0) minOf(99.0, bajado.toDouble() / totalFuente * 100.0) else 0.0, bajado, totalFuente, false, true, "")

            cuerpo.byteStream().use { input ->
                BufferedOutputStream(FileOutputStream(salida, continuando), 64 * 1024).use { out ->
                    while (true) {
                        // juntar un trozo completo (puede llegar partido)
                        var lleno = 0
                        while (lleno < trozo.size) {
                            if (canceladas[id] == true) throw RuntimeException("__cancel__")
                            val n = input.read(trozo, lleno, trozo.size - lleno)
                            if (n <= 0) break
                            lleno += n
                        }
                        if (lleno == 0) break
                        if (canceladas[id] == true) throw RuntimeException("__cancel__")
                        // cifrar los `lleno` bytes como un trozo GCM con nonce nuevo
                        val iv = ByteArray(12); azar.nextBytes(iv)
                        cifra.init(Cipher.ENCRYPT_MODE, ks, GCMParameterSpec(128, iv))
                        val cif = cifra.doFinal(trozo, 0, lleno) // ct || tag
                        out.write(iv)
                        out.write(cif)
                        bajado += lleno
                        ponProgreso(id, if (totalFuente > 0) minOf(99.0, bajado.toDouble() / totalFuente * 100.0) else 0.0, bajado, totalFuente, false, true, "")
                        if (lleno < trozo.size) break
                    }
                    out.flush()
                }
            }
            if (totalFuente > 0 && bajado < totalFuente) throw RuntimeException("se corto la descarga")
        }
        return bajado
    }

    @ReactMethod
    fun progreso(id: String, promesa: Promise) {
        val p = progresos[id]
            ?: JSONObject().put("pct", 0).put("bytes", 0).put("total", 0).put("done", false).put("active", false).put("error", "")
        promesa.resolve(aMapa(p))
    }

    @ReactMethod
    fun cancelar(id: String) {
        canceladas[id] = true
        // sin hilo activo, el progreso y el parcial (si no esta completa) se quitan ya
        if (progresos[id]?.optBoolean("active") != true) {
            progresos.remove(id)
            val dir = carpeta(id)
            if (leeMeta(dir)?.optBoolean("done") != true) dir.deleteRecursively()
        }
    }

    @ReactMethod
    fun activas(promesa: Promise) {
        promesa.resolve(progresos.values.count { it.optBoolean("active") })
    }

    @ReactMethod
    fun lista(promesa: Promise) {
        val out = Arguments.createArray()
        base().listFiles()?.forEach { dir ->
            val m = leeMeta(dir) ?: return@forEach
            val cid = m.optString("content_id")
            // las urls no se emiten.
            out.pushMap(Arguments.createMap().apply {
                putString("content_id", cid)
                putString("kind", m.optString("kind"))
                putDouble("stream_id", m.optLong("stream_id").toDouble())
                putString("title", m.optString("title"))
                putString("img", m.optString("img"))
                putString("quality", m.optString("quality"))
                putDouble("season", m.optLong("season").toDouble())
                putDouble("episode", m.optLong("episode").toDouble())
                putDouble("issued_at", m.optLong("issued_at").toDouble())
                putDouble("expires_at", m.optLong("expires_at").toDouble())
                putDouble("total_bytes", m.optLong("total_bytes").toDouble())
                putBoolean("done", m.optBoolean("done"))
                putString("profile_key", m.optString("profile_key"))
                // el ultimo error pasa por sinRastro antes de salir.
                putString("error", sinRastro(m.optString("last_error")))
            })
        }
        promesa.resolve(out)
    }

    @ReactMethod
    fun borrar(id: String, promesa: Promise) {
        canceladas[id] = true
        progresos.remove(id)
        carpeta(id).deleteRecursively()
        promesa.resolve(true)
    }

    // limpia: revocadas + expiradas -> borra su carpeta. 'ahora' lo manda el js.
    @ReactMethod
    fun limpiar(revocadas: ReadableArray, ahora: Double, promesa: Promise) {
        subeHwm(ahora.toLong())
        val ahoraCfg = horaConfiable(ahora.toLong())
        val revSet = HashSet<String>()
        for (i in 0 until revocadas.size()) revocadas.getString(i)?.let(revSet::add)
        val borradas = Arguments.createArray()
        base().listFiles()?.forEach { dir ->
            val m = leeMeta(dir) ?: return@forEach
            val cid = m.optString("content_id")
            val expirada = ahoraCfg >= m.optLong("expires_at")
            if ((expirada || revSet.contains(cid)) && dir.deleteRecursively()) borradas.pushString(cid)
        }
        promesa.resolve(borradas)
    }

    // expone la hora de confianza al js.
    @ReactMethod
    fun horaConfiable(ahora: Double, promesa: Promise) {
        promesa.resolve(horaConfiable(ahora.toLong()).toDouble())
    }

    // reproducir: solo completas y no vencidas (una vencida se borra). registra la sesion en
    // el servidor local y devuelve su url.
    @ReactMethod
    fun reproducir(id: String, ahora: Double, promesa: Promise) {
        val dir = carpeta(id)
        val meta = leeMeta(dir) ?: return promesa.reject("", "no descargada")
        if (!meta.optBoolean("done")) return promesa.reject("incompleta", "incompleta")
        subeHwm(ahora.toLong())
        val ahoraCfg = horaConfiable(ahora.toLong())
        if (ahoraCfg >= meta.optLong("expires_at")) { dir.deleteRecursively(); return promesa.reject("expirada", "expirada") }
        val cek = claveDe(meta.optString("cek")) ?: return promesa.reject("", "cek invalida")

        val mime = when (meta.optString("ext").lowercase()) {
            "mkv" -> "video/x-matroska"; "" -> ""; else -> "video/mp4"
        }
        val sid = ByteArray(12).also { azar.nextBytes(it) }.joinToString("") { "%02x".format(it) }
        val cif = File(dir, "trozos")
        servidas[sid] = Servida(cif, cek, meta.optLong("total_bytes"), meta.optLong("chunk_size").let { if (it <= 0) TROZO else it }, mime)
        arrancaServidor()
        if (puerto == 0) return promesa.reject("servidor", "servidor no arranco")
        promesa.resolve("http://127.0.0.1:$puerto/play/$sid")
    }

    // servidor local en loopback: lee el archivo cifrado, lo descifra en streaming y lo sirve
    // con Range y Content-Length (Connection: close). un hilo por conexion; cada sesion se
    // busca por un id aleatorio.
    private class Servida(val archivo: File, val clave: ByteArray, val total: Long, val trozo: Long, val mime: String)

    @Synchronized
    private fun arrancaServidor() {
        if (puerto != 0) return
        try {
            val srv = ServerSocket(0, 8, InetAddress.getByName(""))
            puerto = srv.localPort
            thread(isDaemon = true, name = "descargas-http") {
                while (true) {
                    val s = try { srv.accept() } catch (_: Throwable) { break }
                    thread(isDaemon = true) { runCatching { atiende(s) }; runCatching { s.close() } }
                }
            }
        } catch (_: Throwable) { puerto = 0 }
    }

    private fun atiende(s: Socket) {
        s.soTimeout = 15_000
        val ins = s.getInputStream()
        val lineas = leeCabeceras(ins)
        val pedido = lineas.firstOrNull()?.split(" ") ?: return
        if (pedido.size < 2) return
        val verbo = pedido[0]; val ruta = pedido[1]
        val out = s.getOutputStream()
        val sid = ruta.removePrefix("/play/").split(*charArrayOf())[0]
        val sv = servidas[sid]
        if (sv == null) { responde(out, 404, "Not Found", emptyList(), null, 0); return }

        val rangeHdr = lineas.firstOrNull { it.startsWith("Range:", ignoreCase = true) }?.substringAfter(":")?.trim()
        var inicio = 0L; var fin = if (sv.total == 0L) -1L else sv.total - 1
        var status = 200
        if (rangeHdr != null && rangeHdr.startsWith("bytes=") && sv.total > 0) {
            val spec = rangeHdr.removePrefix("bytes=").split("-")
            val a = spec.getOrNull(0)?.trim()?.toLongOrNull(); val b = spec.getOrNull(1)?.trim()?.toLongOrNull()
            if (a != null && a < sv.total) { inicio = a; fin = minOf(b ?: (sv.total - 1), sv.total - 1); status = 206 }
            else if (a == null && b != null) { inicio = maxOf(0, sv.total - b); fin = sv.total - 1; status = 206 }
        }
        val largo = if (sv.total == 0L) 0L else (fin - inicio + 1)
        val extra = mutableListOf("Content-Type: ${sv.mime}", "Accept-Ranges: bytes")
        if (status == 206) extra.add("Content-Range: bytes $inicio-$fin/${sv.total}")

        if (verbo == "HEAD") { responde(out, status, if (status == 206) "Partial Content" else "", extra, null, largo); return }
        LectorDescifrado(sv, inicio, largo).use { responde(out, status, if (status == 206) "Partial Content" else "", extra, it, largo) }
    }

    private fun leeCabeceras(ins: InputStream): List<String> {
        val out = mutableListOf<String>(); val buf = StringBuilder()
        while (true) {
            val b = ins.read(); if (b < 0) break
            if (b == '\n'.code) { val l = buf.toString().trimEnd('\r'); buf.setLength(0); if (l.isEmpty()) break; out.add(l); if (out.size > 64) break }
            else buf.append(b.toChar())
        }
        return out
    }

    private fun responde(out: OutputStream, status: Int, texto: String, extra: List<String>, cuerpo: InputStream?, largo: Long) {
        val cab = StringBuilder("HTTP/1.1 $status $texto\r\n")
        extra.forEach { cab.append(it).append("\r\n") }
        cab.append("Content-Length: $largo\r\nConnection: close\r\n\r\n")
        out.write(cab.toString().toByteArray())
        cuerpo?.let {
            val buf = ByteArray(64 * 1024); var quedan = largo
            while (quedan > 0) { val n = it.read(buf, 0, minOf(buf.size.toLong(), quedan).toInt()); if (n <= 0) break; out.write(buf, 0, n); quedan -= n.toLong() }
        }
        out.flush()
    }

    // InputStream que sirve los bytes planos desde inicio hasta inicio+largo: busca el trozo
    // cifrado del offset, lo descifra en memoria y recorta.
    private class LectorDescifrado(private val e: Servida, inicio: Long, largo: Long) : InputStream() {
        private val archivo = java.io.RandomAccessFile(e.archivo, "r")
        private var pos = inicio            // siguiente byte (plano) a servir
        private val fin = inicio + largo    // exclusivo
        private var bufer = ByteArray(0)    // trozo plano descifrado en memoria
        private var idxBufer = -1L
        private val cifra = Cipher.getInstance("AES/GCM/NoPadding")
        private val ks = SecretKeySpec(e.clave, "AES")
        private fun nTrozos() = if (e.total == 0L) 0L else (e.total + e.trozo - 1) / e.trozo

        private fun carga(idx: Long) {
            val tplano = if (idx + 1 == nTrozos()) e.total - e.trozo * idx else e.trozo
            archivo.seek(idx * (e.trozo + SOBRE))
            val iv = ByteArray(12).also(archivo::readFully)
            val cif = ByteArray((tplano + 16).toInt()).also(archivo::readFully)
            cifra.init(Cipher.DECRYPT_MODE, ks, GCMParameterSpec(128, iv))
            bufer = cifra.doFinal(cif); idxBufer = idx
        }
        override fun read(): Int {
            val b = ByteArray(1); val n = read(b, 0, 1); return if (n <= 0) -1 else b[0].toInt() and 0xFF
        }
        override fun read(out: ByteArray, off: Int, len: Int): Int {
            if (pos >= fin) return -1
            val idx = pos / e.trozo
            if (idxBufer != idx) carga(idx)
            val dentro = (pos - idx * e.trozo).toInt()
            if (dentro >= bufer.size) return -1
            val n = minOf(len.toLong(), minOf((bufer.size - dentro).toLong(), fin - pos)).toInt()
            System.arraycopy(bufer, dentro, out, off, n)
            pos += n; return n
        }
        override fun close() { runCatching { archivo.close() } }
    }

    // estructura en disco (dentro de <filesDir>/descargas/<sha(content_id)>/):
    //   el meta (json) y el archivo de trozos concatenados: [iv12][ct||tag] x N
    // el plano jamas se escribe. los trozos los produce bajaCifrando y los lee el servidor.
    companion object {
        const val NAME = "Descargas"
        private const val TROZO = 1048576L
        // iv(12) + tag(16) de cada trozo GCM
        private const val SOBRE = 12L + 16L
        // progreso en memoria (por content_id) y cancelaciones pendientes
        private val progresos = ConcurrentHashMap<String, JSONObject>()
        private val canceladas = ConcurrentHashMap<String, Boolean>()
        private val servidas = ConcurrentHashMap<String, Servida>()
        @Volatile private var puerto = 0
        private val azar = SecureRandom()

        private fun aMapa(o: JSONObject): WritableMap = Arguments.createMap().apply {
            for (k in o.keys()) {
                when (val v = o.get(k)) {
                    is Boolean -> putBoolean(k, v)
                    is Int -> putDouble(k, v.toDouble())
                    is Long -> putDouble(k, v.toDouble())
                    is Double -> putDouble(k, v)
                    else -> putString(k, v.toString())
                }
            }
        }
    }

}
