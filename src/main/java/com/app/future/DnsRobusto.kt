package com.app.future

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorCompletionService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.Dns
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

/**
 * Resolver DNS para OkHttp. Orden por lookup: caché, DoH (Cloudflare y Google
 * por IP, en paralelo), DNS del sistema con tope de tiempo, rescates fijos y,
 * por último, las últimas IPs buenas guardadas en [prefs].
 */
object DnsRobusto : Dns {
    private const val CACHE_MS = 5L * 60_000          // vida del acierto
    private const val NO_HAY_MS = 60_000L             // cuarentena por “no hay registro”
    private const val TOPE_SISTEMA_MS = 2_500L
    // Tope del DNS del sistema cuando DoH ya indicó que el nombre no existe.
    private const val TOPE_SISTEMA_SIN_REGISTRO_MS = 1_000L
    private const val TOPE_DOH_MS = 2_000L
    // Si ningún DoH contestó, se salta DoH durante este tiempo.
    private const val DOH_ROTO_MS = 600_000L
    @Volatile private var dohRotoHasta = 0L
    private var prefs: SharedPreferences? = null
    private val cache = ConcurrentHashMap<String, Entrada>()
    private val noHay = ConcurrentHashMap<String, Long>()
    // Hilos daemon para las resoluciones del sistema y las consultas DoH.
    private val hilos = Executors.newCachedThreadPool { runnable ->
        Thread(runnable, "dns-sistema").apply { isDaemon = true }
    }

    /**
     * The DoH URLs use IP literals, so this client needs no name resolution and never calls back
     * into DnsRobusto.
     */
    private val doh: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(TOPE_DOH_MS, TimeUnit.MILLISECONDS)
            .readTimeout(TOPE_DOH_MS, TimeUnit.MILLISECONDS)
            .dns(Dns.SYSTEM)
            .build()
    }

    // Host → IP de último recurso, ambos cifrados con [des].
    private val rescates: Map<String, String> by lazy {
        try {
            listOf(
                "CySeetfuyL80r2ga" to "XM/V7+/m0SDJNvYVXPP6",
                "CiqZetPnwYgkZctZ8tfidUUWJg==" to "XM3Y7Onu1i306O4Meu/k",
                "CiqZetPnwY8zeRXAEqcpwio=" to "XM/V7+/m0SDJNvYVVu8=",
                "ATuQetn10b+bK2A6jzvgyg==" to "XM/V7+/m0SDJNvYVX/Y=",
                "CCGGBXX38+PWoWMT40G12so=" to "XM3Y7Onu1i306O4Meevl",
                "Di+Tf9fhyeeON4c=" to "Wcr02evgNJkx4/MZfA==",
            ).associate { (k, b64) ->
                des(k) to des(b64)
            }
        } catch (_: Throwable) {
            // If any pair fails to decode, the whole rescue table is dropped, not just that entry.
            emptyMap()
        }
    }

    /** Sin preparar, la persistencia de "últimas IPs buenas" queda apagada. */
    fun preparar(ctx: Context) {
        // applicationContext keeps an Activity from being held by this process-wide object.
        prefs = ctx.applicationContext.getSharedPreferences("dns_robusto", Context.MODE_PRIVATE)
    }

    override fun lookup(hostname: String): List<InetAddress> {
        // IP literal: no hay nada que resolver.
        if (hostname.isEmpty() || IPV4.matches(hostname) || hostname.contains(':')) {
            try {
                return listOf(InetAddress.getByName(hostname))
            } catch (_: Throwable) {
            }
        }
        val ahora = System.currentTimeMillis()
        // An expired entry stays in the map and is simply overwritten later.
        cache[hostname]?.let { if (it.hasta > ahora) return it.ips }
        noHay[hostname]?.let { if (it > ahora) throw UnknownHostException("Sin registro: $hostname") }
        var considerarNoExiste = false
        // DoH is skipped for single-label and .local/.lan names, which public resolvers cannot
        // answer, and during the DoH backoff window.
        if (hostname.contains('.') && !hostname.endsWith(".local") && !hostname.endsWith(".lan")
            && ahora >= dohRotoHasta
        ) {
            val dohResultado = dohAmbos(hostname)
            if (dohResultado.ips.isNotEmpty()) return guarda(hostname, dohResultado.ips)
            // Backoff starts only when neither server answered. An empty answer does not count as
            // broken DoH.
            if (!dohResultado.contesto) {
                // Nadie respondió: no volver a intentar DoH durante un rato.
                dohRotoHasta = System.currentTimeMillis() + DOH_ROTO_MS
            }
            considerarNoExiste = dohResultado.noExiste
        }
        // DoH already said the name does not exist, so the system resolver gets 1 s instead of 2.5
        // s.
        val sistema = sistema(hostname, if (considerarNoExiste) TOPE_SISTEMA_SIN_REGISTRO_MS else TOPE_SISTEMA_MS)
        if (!sistema.isNullOrEmpty()) return guarda(hostname, sistema)
        rescate(hostname)?.let {
            // Solo en caché, no en "últimas buenas".
            cache[hostname] = Entrada(it, System.currentTimeMillis() + CACHE_MS)
            return it
        }
        ultimasBuenas(hostname).let {
            if (it.isNotEmpty()) return it // no se cachea
        }
        // The 60 s negative cache is set only when DoH reported the name missing and every later
        // source also failed.
        if (considerarNoExiste) noHay[hostname] = System.currentTimeMillis() + NO_HAY_MS
        throw UnknownHostException("No se pudo resolver $hostname (sistema y DoH)")
    }

    private class Entrada(val ips: List<InetAddress>, val hasta: Long)

    /** Resolución de sistema con tope de tiempo: si no responde a tiempo se
     *  devuelve null. Solo IPv4. */
    private fun sistema(host: String, topeMs: Long): List<InetAddress>? {
        val tarea = hilos.submit(Callable {
            // Only 4-byte (IPv4) addresses are kept. An AAAA-only host yields an empty list here.
            Dns.SYSTEM.lookup(host).filter { it.address.size == 4 }
        })
        return try {
            tarea.get(topeMs, TimeUnit.MILLISECONDS)
        } catch (_: Throwable) {
            // On timeout or error the task is cancelled with interrupt and its result is
            // discarded.
            tarea.cancel(true)
            null
        }
    }

    /** Descifra Base64 con un XOR de clave rodante. */
    private fun des(b64: String): String {
        // For each byte, d = v xor ka xor k, with k = (7i + 55) mod 256. For the first byte (i =
        // 0, ka = 90) this is v xor 109. Then ka becomes (ka + v + 17) mod 256, so each output
        // byte depends on all earlier input bytes.
        val b = Base64.decode(b64, Base64.DEFAULT)
        val s = StringBuilder()
        var ka = 90
        for (i in b.indices) {
            val v = b[i].toInt() and 0xFF
            val k = (i * 7 + 55) and 0xFF
            val d = (k xor (v xor ka)) and 0xFF
            s.append(Char(d))
            ka = (ka + v + 17) and 0xFF
        }
        return s.toString()
    }

    private fun rescate(host: String): List<InetAddress>? {
        val destino = rescates[host.lowercase()] ?: return null
        return try {
            // getByAddress keeps the requested hostname attached to the fixed address.
            listOf(InetAddress.getByAddress(host, InetAddress.getByName(destino).address))
        } catch (_: Throwable) {
            null
        }
    }

    // ─── DoH por IP pura, en paralelo ───
    private class Doh(val contesto: Boolean, val ips: List<InetAddress>, val noExiste: Boolean = false)

    /** Cloudflare y Google a la vez, con tope [TOPE_DOH_MS]: gana la primera
     *  respuesta con IPs o que indique que el nombre no existe; el resto se cancela. */
    private fun dohAmbos(host: String): Doh {
        val completado = ExecutorCompletionService<Doh>(hilos)
        val futuros = listOf(
            completado.submit(Callable { dohCloudflare(host) }),
            completado.submit(Callable { dohGoogle(host) }),
        )
        var alguienContesto = false
        try {
            // A single deadline covers both polls, so the total wait is at most 2000 ms, not 2000
            // ms per server.
            val tope = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(TOPE_DOH_MS)
            var intentos = futuros.size
            while (intentos-- > 0) {
                val restante = tope - System.nanoTime()
                if (restante <= 0) return Doh(alguienContesto, emptyList())
                val futuro = completado.poll(restante, TimeUnit.NANOSECONDS)
                    ?: return Doh(alguienContesto, emptyList()) // tope agotado
                val resultado = try {
                    futuro.get()
                } catch (_: Throwable) {
                    // A request that threw counts as "did not answer".
                    Doh(false, emptyList())
                }
                // An answered but empty reply does not end the wait; the other server still gets
                // its chance.
                if (resultado.ips.isNotEmpty() || resultado.noExiste) return resultado
                if (resultado.contesto) alguienContesto = true
            }
            return Doh(alguienContesto, emptyList())
        } catch (_: InterruptedException) {
            Thread.currentThread().interrupt()
            return Doh(alguienContesto, emptyList())
        } finally {
            // Losing or pending tasks are cancelled without interrupt, and their results are
            // ignored.
            futuros.forEach { it.cancel(false) }
        }
    }

    // La dirección de cada DoH; una propiedad del sistema la cambia (el arranque y las pruebas la
    // apuntan a 127.0.0.1).
    private fun servidorDoh(propiedad: String, porDefecto: String) = System.getProperty(propiedad) ?: porDefecto

    private fun dohCloudflare(host: String): Doh =
        consultaJson(
            "${servidorDoh("doh.cloudflare", "https://1.1.1.1")}/dns-query?name=$host&type=A",
            accept = "application/dns-json",
            host = host,
        )

    private fun dohGoogle(host: String): Doh =
        consultaJson("${servidorDoh("doh.google", "https://8.8.8.8")}/resolve?name=$host&type=A", accept = null, host = host)

    private fun consultaJson(url: String, accept: String?, host: String): Doh =
        try {
            val peticion = Request.Builder().url(url)
                .apply { accept?.let { header("Accept", it) } }.build()
            doh.newCall(peticion).execute().use { resp -> parseDoh(resp, host) }
        } catch (_: Throwable) {
            Doh(contesto = false, ips = emptyList())
        }

    private fun parseDoh(resp: Response, host: String): Doh {
        if (!resp.isSuccessful) return Doh(contesto = false, ips = emptyList())
        val json = resp.body?.string() ?: return Doh(contesto = false, ips = emptyList())
        val raiz = JSONObject(json)
        // Status 3 (NXDOMAIN) o 0 sin registros A: el nombre no existe.
        val status = raiz.optInt("Status", -1)
        val answer = raiz.optJSONArray("Answer")
            ?: return Doh(contesto = true, ips = emptyList(), noExiste = status == 3 || status == 0)
        val ips = ArrayList<InetAddress>()
        for (i in 0 until answer.length()) {
            val reg = answer.optJSONObject(i) ?: continue
            // CNAME and other record types are skipped; only type 1 (A) records give addresses.
            if (reg.optInt("type") != 1) continue // 1 = A
            val data = reg.optString("data").trim()
            if (data.isEmpty()) continue
            try {
                ips.add(InetAddress.getByAddress(host, InetAddress.getByName(data).address))
            } catch (_: Throwable) {
            }
        }
        // Status 0 with only non-A or unparseable records is also treated as "does not exist".
        return Doh(contesto = true, ips = ips, noExiste = ips.isEmpty() && (status == 3 || status == 0))
    }

    // ─── Última IP buena por host ───
    private fun guarda(host: String, ips: List<InetAddress>): List<InetAddress> {
        cache[host] = Entrada(ips, System.currentTimeMillis() + CACHE_MS)
        try {
            val json = JSONArray()
            ips.forEach { json.put(it.hostAddress) }
            // Before preparar runs, prefs is null and nothing is persisted.
            prefs?.edit()?.putString(host, json.toString())?.apply() // asíncrono
        } catch (_: Throwable) {
        }
        return ips
    }

    private fun ultimasBuenas(host: String): List<InetAddress> = try {
        val json = prefs?.getString(host, null)
        if (json == null) emptyList() else {
            val arr = JSONArray(json)
            val ips = ArrayList<InetAddress>()
            for (i in 0 until arr.length()) {
                try {
                    // Unparseable entries are skipped. If none parse, the result is empty and
                    // lookup goes on to throw.
                    ips.add(InetAddress.getByAddress(host, InetAddress.getByName(arr.getString(i)).address))
                } catch (_: Throwable) {
                }
            }
            ips
        }
    } catch (_: Throwable) {
        emptyList()
    }

    private val IPV4 = Regex("""^\d{1,3}(\.\d{1,3}){3}$""")
}
