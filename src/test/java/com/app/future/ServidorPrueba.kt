/*
 * A loopback HTTP server that serves `cuerpo` at any path, honoring the start offset of a
 * "bytes=N-" Range unless told to ignore it. It can also answer with another status, cut the body
 * short, or send it slowly, and it records each request's Range header in `rangos`. The
 * companion's `pide` sends a raw request over a socket and splits the reply at the blank line.
 */
package com.app.future

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.Socket

/** Servidor HTTP en 127.0.0.1 para las pruebas: sirve [cuerpo] con Range, o lo corta / ignora Range. */
class ServidorPrueba(@Volatile var cuerpo: ByteArray) : AutoCloseable {
  /** Cierra la conexión tras tantos bytes (null = entero). */
  @Volatile var cortaEn: Int? = null
  @Volatile var ignoraRange = false
  @Volatile var estado = 200
  /** Pausa entre trozos de 8 KiB (un servidor lento). */
  @Volatile var pausaMs = 0L
  /**
   * Holds one entry per request, null when the request has no Range. Read it under
   * synchronized(rangos).
   */
  val rangos = mutableListOf<String?>()
  private val srv = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 8).apply {
    createContext("/") { x ->
      val range = x.requestHeaders.getFirst("Range")
      synchronized(rangos) { rangos += range }
      var desde = 0
      // Only the start is parsed: "bytes=100-199" gives 100, and everything from there to the end
      // is sent. A start that is not a number throws.
      if (range != null && !ignoraRange) desde = range.removePrefix("bytes=").substringBefore('-').toInt()
      val parte = cuerpo.copyOfRange(desde, cuerpo.size)
      // A non-200 status goes out with no body, after the Range was recorded.
      if (estado != 200) { x.sendResponseHeaders(estado, -1); x.close(); return@createContext }
      if (desde > 0) x.responseHeaders.add("Content-Range", "bytes $desde-${cuerpo.size - 1}/${cuerpo.size}")
      // For example, a 1000-byte body with "bytes=100-" gives 206, "bytes 100-999/1000" and a
      // length of 900.
      x.sendResponseHeaders(if (desde > 0) 206 else 200, parte.size.toLong())
      // The declared length stays the full part, so cortaEn leaves the client short of what
      // Content-Length promised.
      val envia = cortaEn?.coerceAtMost(parte.size) ?: parte.size
      x.responseBody.use { out ->
        if (pausaMs == 0L) out.write(parte, 0, envia)
        else for (i in 0 until envia step 8192) { out.write(parte, i, minOf(8192, envia - i)); out.flush(); Thread.sleep(pausaMs) }
      }
      x.close()
    }
    start()
  }
  /**
   * The context "/" answers any path; "/archivo" is only a name.
   */
  val url = "http://127.0.0.1:${srv.address.port}/archivo"
  override fun close() = srv.stop(0)

  companion object {
    /** Una petición cruda (Connection: close): devuelve las cabeceras y el cuerpo. */
    fun pide(url: String, verbo: String = "GET", cabeceras: String = ""): Pair<String, ByteArray> {
      val u = java.net.URI(url)
      Socket(u.host, u.port).use { s ->
        s.getOutputStream().write("$verbo ${u.path} HTTP/1.1\r\nHost: x\r\n$cabeceras\r\n".toByteArray())
        val todo = s.getInputStream().readBytes()
        // Finds the first CRLF CR that ends the headers; `first` throws if the reply has none.
        // Reading to EOF relies on the server closing the connection, so `cabeceras` should
        // include Connection: close and end each header with \r\n.
        val fin = (0 until todo.size - 3).first { todo[it] == '\r'.code.toByte() && todo[it + 1] == '\n'.code.toByte() && todo[it + 2] == '\r'.code.toByte() }
        return String(todo, 0, fin) to todo.copyOfRange(fin + 4, todo.size)
      }
    }
  }
}
