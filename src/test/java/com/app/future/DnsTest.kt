/*
 * Tests DnsRobusto, the resolver set on React Native's OkHttp client, against a local HTTP server
 * that stands in for both DoH endpoints. Before each test, both DoH system properties point at
 * that server. The static cache, the negative map and the DoH pause are reset by reflection, and
 * the app is launched through Prueba. Each test fills `respuestas` per hostname, then calls
 * DnsRobusto.lookup directly or Aparato.resuelve over the JS bridge. It compares `consultas`
 * before and after to tell which lookups reached DoH at all.
 */
package com.app.future

import com.facebook.react.modules.network.OkHttpClientProvider
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.UnknownHostException
import java.util.concurrent.atomic.AtomicInteger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DnsTest {
  private val lineas = mutableListOf<String>()
  private val js by lazy { Prueba.lanza(lineas) }
  /** Respuestas del DoH de prueba por nombre; sin entrada, HTTP 500. */
  private val respuestas = mutableMapOf<String, String>()
  private val consultas = AtomicInteger()
  private val doh = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 8).apply {
    createContext("/") { x ->
      consultas.incrementAndGet()
      // The name is taken from the raw query, from after the first "name=" up to the next '&',
      // with no URL decoding. So a query like "name=peli.prueba&x=1" looks up "peli.prueba", and
      // keys must match exactly.
      val nombre = x.requestURI.query.substringAfter("name=").substringBefore('&')
      val cuerpo = respuestas[nombre]?.toByteArray()
      // A length of -1 tells HttpServer there is no body, which is the case for every 500 reply.
      x.sendResponseHeaders(if (cuerpo == null) 500 else 200, cuerpo?.size?.toLong() ?: -1)
      cuerpo?.let { c -> x.responseBody.use { it.write(c) } }
      x.close()
    }
    start()
  }

  @Before fun apuntaAlDohDePrueba() {
    for (p in listOf("doh.cloudflare", "doh.google")) System.setProperty(p, "http://127.0.0.1:${doh.address.port}")
    // Un proceso nuevo: DnsRobusto empieza sin caché ni pausa de DoH.
    for (campo in listOf("cache", "noHay")) (DnsRobusto::class.java.getDeclaredField(campo).also { it.isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    // Clears the DoH pause so that a failure in one test cannot make DoH be skipped in the next.
    DnsRobusto::class.java.getDeclaredField("dohRotoHasta").also { it.isAccessible = true }.setLong(null, 0L)
    // Reading the lazy property launches the app, so every test starts with it running.
    js
  }

  @After fun cierra() {
    doh.stop(0)
    // Moves both properties away from the server just stopped, so lookups made after this test do
    // not reach it.
    for (p in listOf("doh.cloudflare", "doh.google")) System.setProperty(p, "http://127.0.0.1:9")
  }

  private fun a(vararg ips: String) = """{"Status":0,"Answer":[{"type":5,"data":"otro.prueba."}${ips.joinToString("") { ""","type":1,"data":"$it"}""".let { s -> ",{" + s.drop(1) } }}]}"""
  private fun ips(nombre: String) = DnsRobusto.lookup(nombre).map { it.hostAddress }
  /** Las consultas al DoH cuando dejan de llegar: la del DoH que pierde llega a veces después. */
  private fun consultasAlAcabar(): Int {
    var antes: Int
    // Returns only once two reads taken 100 ms apart agree.
    do { antes = consultas.get(); js.esperar(100) } while (consultas.get() != antes)
    return antes
  }
  /**
   * Passes only when lookup throws UnknownHostException; the AssertionError from fail() is not
   * caught.
   */
  private fun noResuelve(nombre: String) = try { DnsRobusto.lookup(nombre); fail("resolvió $nombre") } catch (_: UnknownHostException) {}

  @Test fun aparatoResuelveDaLasDireccionesYRechazaLoQueNadaResuelve() {
    // The OkHttp client React Native builds must carry DnsRobusto itself as its Dns.
    assertSame(DnsRobusto, OkHttpClientProvider.getOkHttpClient().dns)
    respuestas["peli.prueba"] = a("127.0.0.2", "127.0.0.4")
    respuestas["nada.prueba"] = """{"Status":3}"""
    js.linea("""{"llamar":"Aparato.resuelve","args":["peli.prueba"]}""")
    js.linea("""{"llamar":"Aparato.resuelve","args":["nada.prueba"]}""")
    js.termina(10_000)
    assertTrue(lineas.toString(), "Aparato.resuelve -> [\"127.0.0.2\",\"127.0.0.4\"]" in lineas)
    // Only the prefix of the error line is checked, not the text after "dns ".
    assertTrue(lineas.toString(), lineas.any { it.startsWith("Aparato.resuelve !! dns ") })
  }

  @Test fun unAciertoSeGuardaYLiteralesSinPuntoYLocalesNoPreguntanAlDoh() {
    respuestas["peli.prueba"] = a("127.0.0.2")
    assertEquals(listOf("127.0.0.2"), ips("peli.prueba"))
    // Baseline after the first hit. A second hit, an IP literal, a dotless name and a .local name
    // must all leave it unchanged.
    val hechas = consultasAlAcabar()
    assertEquals(listOf("127.0.0.2"), ips("peli.prueba"))
    assertEquals(listOf("127.0.0.9"), ips("127.0.0.9"))
    noResuelve("sinpunto")
    assertEquals(listOf("127.0.0.5"), ips("impresora.local"))
    assertEquals(hechas, consultasAlAcabar())
  }

  @Test fun sinRegistroYSinSistemaFallaYQuedaEnCuarentena() {
    respuestas["nada.prueba"] = """{"Status":3}"""
    respuestas["vacio.prueba"] = """{"Status":0,"Answer":[{"type":5,"data":"x.prueba."}]}"""
    noResuelve("nada.prueba")
    noResuelve("vacio.prueba")
    // Two failures are counted here; repeating nada.prueba must add no DoH request.
    val hechas = consultasAlAcabar()
    noResuelve("nada.prueba")
    assertEquals(hechas, consultasAlAcabar())
  }

  @Test fun sinRespuestaDelDohContestaElSistemaYElDohSeSaltaUnRato() {
    // sistema.prueba has no entry, so DoH answers 500 and the address must come from elsewhere.
    // That failure is what starts the DoH pause.
    assertEquals(listOf("127.0.0.3"), ips("sistema.prueba"))
    val hechas = consultas.get()
    respuestas["peli.prueba"] = a("127.0.0.2")
    // DoH now has an answer for peli.prueba, yet lookup fails and the count stays the same, so DoH
    // was skipped.
    noResuelve("peli.prueba")
    assertEquals(hechas, consultas.get())
  }

  @Test fun siTodoFallaContestanLasUltimasBuenas() {
    respuestas["guardado.prueba"] = a("127.0.0.2")
    assertEquals(listOf("127.0.0.2"), ips("guardado.prueba"))
    Thread.sleep(200) // las preferencias se escriben en segundo plano
    (DnsRobusto::class.java.getDeclaredField("cache").also { it.isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    respuestas.clear()
    // The cache is emptied and DoH has no answers, so only the persisted last good result can give
    // this.
    assertEquals(listOf("127.0.0.2"), ips("guardado.prueba"))
  }
}
