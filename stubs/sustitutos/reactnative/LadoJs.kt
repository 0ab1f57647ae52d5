// SUSTITUTO del lado JavaScript de la app (el bundle de JS no es parte de este proyecto): juega las
// llamadas a módulos, las vistas y las teclas que el JS haría, una orden JSON por línea, y da una
// línea por resultado. Lo usan el arranque (Arranque) y las pruebas.
package sustitutos.reactnative

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.SystemClock
import android.view.InputDevice
import android.view.InputEvent
import android.view.KeyEvent
import android.view.View
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.touch.JSResponderHandler
import com.facebook.react.uimanager.ReactStylesDiffMap
import com.facebook.react.uimanager.ThemedReactContext
import java.io.File
import java.lang.reflect.InvocationTargetException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.shadows.ShadowLooper

/** Pasa valores de la app a JSON y de JSON a lo que recibe un módulo (ReadableMap, ReadableArray). */
object Json {
  fun de(v: Any?): String = when (val p = plano(v)) {
    is String -> JSONObject.quote(p)
    is Number -> JSONObject.numberToString(p)
    else -> p.toString()
  }

  private fun plano(v: Any?): Any? = when (v) {
    null -> JSONObject.NULL
    is ReadableMap -> plano(v.toHashMap())
    is ReadableArray -> plano(v.toArrayList())
    is Map<*, *> -> JSONObject().also { o -> v.forEach { (k, x) -> o.put(k.toString(), plano(x)) } }
    is Iterable<*> -> JSONArray().also { a -> v.forEach { a.put(plano(it)) } }
    is Array<*> -> plano(v.toList())
    else -> v
  }

  fun js(v: Any?): Any? = when (v) {
    JSONObject.NULL, null -> null
    is JSONObject -> JavaOnlyMap().also { m -> v.keys().forEach { k -> m.putAny(k, js(v.get(k))) } }
    is JSONArray -> JavaOnlyArray().also { a -> for (i in 0 until v.length()) a.pushAny(js(v.get(i))) }
    is Int, is Long -> (v as Number).toDouble()
    else -> v
  }

  private fun JavaOnlyMap.putAny(k: String, x: Any?) = when (x) {
    null -> putNull(k); is String -> putString(k, x); is Boolean -> putBoolean(k, x)
    is Number -> putDouble(k, x.toDouble()); is JavaOnlyMap -> putMap(k, x); is JavaOnlyArray -> putArray(k, x)
    else -> putString(k, x.toString())
  }

  private fun JavaOnlyArray.pushAny(x: Any?) = when (x) {
    null -> pushNull(); is String -> pushString(x); is Boolean -> pushBoolean(x)
    is Number -> pushDouble(x.toDouble()); is JavaOnlyMap -> pushMap(x); is JavaOnlyArray -> pushArray(x)
    else -> pushString(x.toString())
  }
}

class LadoJs(private val anfitrion: AnfitrionSustituto, private val actividad: () -> Activity) {
  private val pendientes = AtomicInteger()
  /** Donde llegan las líneas de resultado (por defecto, la salida estándar). */
  var salida: (String) -> Unit
    get() = anfitrion.salida
    set(v) { anfitrion.salida = v }

  /** Una orden del lado JS; un error de la orden da una línea y se sigue. */
  fun linea(texto: String) {
    if (texto.isBlank()) return
    try {
      val o = JSONObject(texto)
      when {
        o.has("llamar") -> llamar(o.getString("llamar"), o.optJSONArray("args") ?: JSONArray())
        o.has("constantes") -> constantes(o.getString("constantes"))
        o.has("vista") -> vista(o.getString("vista"), o.getInt("tag"), o.optJSONObject("props") ?: JSONObject())
        o.has("comando") -> comando(o.getString("comando"), o.getInt("tag"), o.optJSONArray("args") ?: JSONArray())
        o.has("soltar") -> anfitrion.superficie?.suelta(o.getInt("soltar"))
        o.has("tecla") -> tecla(o.getString("tecla"), o.optBoolean("largo"))
        o.has("esperar") -> esperar(o.getLong("esperar"))
        o.has("captura") -> captura(o.getString("captura"))
        else -> salida("error orden desconocida: $texto")
      }
    } catch (e: Exception) {
      salida("error ${e.javaClass.simpleName}: ${e.message}")
    }
  }

  /** Al acabar la entrada: espera, 30 s como mucho, las promesas que siguen pendientes. */
  fun termina(maxMs: Long = 30_000) = esperaA(maxMs) { pendientes.get() <= 0 }

  /** Deja correr el tiempo hasta que se cumpla [listo], [maxMs] como mucho. */
  fun esperaA(maxMs: Long, listo: () -> Boolean) {
    val fin = System.currentTimeMillis() + maxMs
    while (!listo() && System.currentTimeMillis() < fin) esperar(20)
  }

  private fun contexto() = anfitrion.contexto ?: anfitrion.start().let { anfitrion.contexto!! }

  private fun llamar(nombre: String, args: JSONArray) {
    val (mod, met) = nombre.split('.', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
    val modulo = contexto().modulo(mod) ?: return salida("$nombre ?? no hay módulo $mod")
    val metodo = modulo.javaClass.methods.firstOrNull { it.name == met && it.isAnnotationPresent(ReactMethod::class.java) }
      ?: return salida("$nombre ?? no hay método $met")
    var promesa: Promise? = null
    val valores = metodo.parameterTypes.mapIndexed { i, tipo ->
      val v = Json.js(if (i < args.length()) args.get(i) else null)
      when (tipo) {
        Promise::class.java -> Promesa(nombre).also { promesa = it }
        Int::class.javaPrimitiveType, Int::class.javaObjectType -> (v as Number?)?.toInt() ?: 0
        Double::class.javaPrimitiveType, Double::class.javaObjectType -> (v as Number?)?.toDouble() ?: 0.0
        Float::class.javaPrimitiveType, Float::class.javaObjectType -> (v as Number?)?.toFloat() ?: 0f
        Long::class.javaPrimitiveType, Long::class.javaObjectType -> (v as Number?)?.toLong() ?: 0L
        Boolean::class.javaPrimitiveType -> v as Boolean? ?: false
        else -> v
      }
    }
    if (promesa != null) pendientes.incrementAndGet()
    val r = try {
      metodo.invoke(modulo, *valores.toTypedArray())
    } catch (e: InvocationTargetException) {
      if (promesa != null) pendientes.decrementAndGet()
      val causa = e.cause as? Exception ?: throw e
      try { anfitrion.manejaFallo(causa) } catch (t: Exception) { salida("$nombre !! excepcion ${t.message}") }
      return
    }
    if (promesa == null) salida("$nombre -> ${Json.de(r)}")
  }

  private fun constantes(mod: String) {
    val modulo = contexto().modulo(mod) ?: return salida("constantes ?? no hay módulo $mod")
    salida("constantes $mod ${Json.de(modulo.javaClass.getMethod("getConstants").invoke(modulo))}")
  }

  private fun vista(nombre: String, tag: Int, props: JSONObject) {
    val sup = anfitrion.superficie ?: return salida("vista ?? sin superficie")
    val difs = ReactStylesDiffMap(Json.js(props) as JavaOnlyMap)
    val ya = sup.vistas[tag]
    if (ya != null) { ya.second.updateProperties(ya.first, difs); return }
    val gestor = contexto().gestor(nombre) ?: return salida("vista ?? no hay view manager $nombre")
    val temado = ThemedReactContext(contexto(), actividad(), sup.moduleName, sup.surfaceID)
    sup.monta(tag, gestor.createView(tag, temado, difs, null, JSResponderHandler()), gestor)
  }

  private fun comando(nombre: String, tag: Int, args: JSONArray) {
    val (v, gestor) = anfitrion.superficie?.vistas?.get(tag) ?: return salida("comando ?? no hay vista $tag")
    gestor.receiveCommand(v, nombre, Json.js(args) as ReadableArray)
  }

  /** Pulsa la tecla como un mando: bajada y subida por la ventana de encima (ViewRootImpl). */
  private fun tecla(nombre: String, largo: Boolean) {
    val codigo = KeyEvent.keyCodeFromString("KEYCODE_$nombre")
    if (codigo == KeyEvent.KEYCODE_UNKNOWN) return salida("tecla ?? desconocida $nombre")
    val vri = vriDe(enfoca())!!
    val envia = vri.javaClass.getMethod("dispatchInputEvent", InputEvent::class.java)
    val t0 = SystemClock.uptimeMillis()
    fun ev(accion: Int) = KeyEvent(t0, SystemClock.uptimeMillis(), accion, codigo, 0, 0, -1, 0,
      KeyEvent.FLAG_FROM_SYSTEM, InputDevice.SOURCE_DPAD)
    envia.invoke(vri, ev(KeyEvent.ACTION_DOWN))
    ShadowLooper.idleMainLooper()
    if (largo) ShadowLooper.idleMainLooper(android.view.ViewConfiguration.getLongPressTimeout() + 100L, TimeUnit.MILLISECONDS)
    envia.invoke(vri, ev(KeyEvent.ACTION_UP))
    ShadowLooper.idleMainLooper()
  }

  /** Como el gestor de ventanas: el foco es de la ventana de encima y las demás lo pierden. */
  fun enfoca(): View {
    val global = Class.forName("android.view.WindowManagerGlobal").let { it.getMethod("getInstance").invoke(null) }
    @Suppress("UNCHECKED_CAST")
    val raices = global.javaClass.getDeclaredField("mViews").also { it.isAccessible = true }.get(global) as List<View>
    val raiz = raices.lastOrNull { it.isShown } ?: actividad().window.decorView
    for (r in raices.toList()) if (r.hasWindowFocus() != (r === raiz)) vriDe(r)?.let {
      it.javaClass.getMethod("windowFocusChanged", Boolean::class.javaPrimitiveType).invoke(it, r === raiz)
    }
    ShadowLooper.idleMainLooper()
    return raiz
  }

  private fun vriDe(v: View): Any? = View::class.java.getMethod("getViewRootImpl").invoke(v)

  /** Deja correr el hilo principal (con su reloj) y los hilos de fondo esos ms. */
  fun esperar(ms: Long) {
    // El reloj del hilo principal avanza lo mismo que el de la pared.
    val inicio = System.nanoTime()
    var hecho = 0L
    while (hecho < ms) {
      Thread.sleep(5)
      val paso = (minOf((System.nanoTime() - inicio) / 1_000_000, ms) - hecho).coerceAtLeast(1)
      ShadowLooper.idleMainLooper(paso, TimeUnit.MILLISECONDS)
      hecho += paso
    }
  }

  private fun captura(ruta: String) {
    val raiz = actividad().window.decorView
    val bmp = Bitmap.createBitmap(raiz.width.coerceAtLeast(1), raiz.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
    // Como la pantalla: un fotograma, medio segundo y el que se guarda (los fundidos avanzan al dibujar).
    raiz.draw(Canvas(bmp))
    esperar(500)
    raiz.draw(Canvas(bmp))
    File(ruta).outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    salida("captura $ruta ${bmp.width}x${bmp.height}")
  }

  /** La promesa que da el lado JS a un método: su resultado es una línea. */
  private inner class Promesa(private val nombre: String) : Promise {
    private val hecha = java.util.concurrent.atomic.AtomicBoolean()
    private fun fin(linea: String) { if (hecha.compareAndSet(false, true)) { salida(linea); pendientes.decrementAndGet() } }
    override fun resolve(value: Any?) = fin("$nombre -> ${Json.de(value)}")
    override fun reject(code: String?, message: String?, throwable: Throwable?, userInfo: WritableMap?) =
      fin("$nombre !! $code ${message ?: throwable?.message ?: ""}")
    override fun reject(code: String, message: String?) = reject(code, message, null, null)
    override fun reject(code: String, throwable: Throwable?) = reject(code, null, throwable, null)
    override fun reject(code: String, message: String?, throwable: Throwable?) = reject(code, message, throwable, null)
    override fun reject(throwable: Throwable) = reject(null, null, throwable, null)
    override fun reject(throwable: Throwable, userInfo: WritableMap) = reject(null, null, throwable, userInfo)
    override fun reject(code: String, userInfo: WritableMap) = reject(code, null, null, userInfo)
    override fun reject(code: String, throwable: Throwable?, userInfo: WritableMap) = reject(code, null, throwable, userInfo)
    override fun reject(code: String, message: String?, userInfo: WritableMap) = reject(code, message, null, userInfo)
    override fun reject(message: String) = reject(null, message, null, null)
  }
}
