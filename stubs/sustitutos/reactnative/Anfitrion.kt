// SUSTITUTO del anfitrión de React Native (ReactHostImpl, su instancia de Hermes y Fabric): hace su
// parte para el código del proyecto. Crea cada módulo desde su paquete como React Native (los de
// inicio ansioso al arrancar, el resto por nombre en la primera llamada), da a ReactActivity una
// superficie, crea las vistas con sus view managers y entrega sus eventos al lado JS (LadoJs).
package sustitutos.reactnative

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import com.facebook.react.BaseReactPackage
import com.facebook.react.MemoryPressureRouter
import com.facebook.react.ReactHost
import com.facebook.react.ReactInstanceEventListener
import com.facebook.react.ReactPackage
import com.facebook.react.ReactRootView
import com.facebook.react.bridge.CatalystInstance
import com.facebook.react.bridge.JavaScriptContextHolder
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.UIManager
import com.facebook.react.bridge.queue.ReactQueueConfiguration
import com.facebook.react.bridge.queue.ReactQueueConfigurationImpl
import com.facebook.react.bridge.queue.ReactQueueConfigurationSpec
import com.facebook.react.bridge.WritableMap
import com.facebook.react.bridge.Callback
import com.facebook.react.common.LifecycleState
import com.facebook.react.devsupport.ReleaseDevSupportManager
import com.facebook.react.devsupport.interfaces.DevSupportManager
import com.facebook.react.interfaces.TaskInterface
import com.facebook.react.interfaces.fabric.ReactSurface
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler
import com.facebook.react.turbomodule.core.interfaces.CallInvokerHolder
import com.facebook.react.uimanager.ViewManager
import com.facebook.react.uimanager.events.BatchEventDispatchedListener
import com.facebook.react.uimanager.events.Event
import com.facebook.react.uimanager.events.EventDispatcher
import com.facebook.react.uimanager.events.EventDispatcherListener
import com.facebook.react.uimanager.events.EventDispatcherProvider
import com.facebook.react.uimanager.events.RCTModernEventEmitter
import java.util.concurrent.TimeUnit

/** Tarea ya cumplida: el sustituto hace todo en el acto. */
class Hecha : TaskInterface<Void> {
  /**
   * Every task here is already complete, so both waits return at once (the timed one returns
   * true). In React Native, start, reload and destroy return tasks that finish later on other
   * threads.
   */
  override fun waitForCompletion() {}
  override fun waitForCompletion(duration: Long, timeUnit: TimeUnit) = true
  override fun getResult(): Void? = null
  override fun getError(): Exception? = null
  override fun isCompleted() = true
  override fun isCancelled() = false
  override fun isFaulted() = false
}

class AnfitrionSustituto(
  private val app: Context,
  val paquetes: List<ReactPackage>,
  private val alFallo: (Exception) -> Unit,
) : ReactHost {
  /** Donde el lado JS recibe lo que la app le manda (eventos de módulos y vistas). */
  var salida: (String) -> Unit = { println(it) }
  var contexto: ContextoSustituto? = null
    private set
  var superficie: SuperficieSustituta? = null
    private set
  private var estado = LifecycleState.BEFORE_CREATE
  private val antesDeDestruir = mutableListOf<() -> Unit>()
  private val oyentes = mutableListOf<ReactInstanceEventListener>()

  override val lifecycleState get() = estado
  override val currentReactContext: ReactContext? get() = contexto
  /**
   * This stub always uses the release dev-support manager. ReactHostImpl uses a developer-support
   * manager when developer support is enabled.
   */
  override val devSupportManager: DevSupportManager = ReleaseDevSupportManager()
  override val reactQueueConfiguration get() = contexto?.colas
  override val memoryPressureRouter = MemoryPressureRouter(app)

  /** Como ReactHostImpl: un fallo de la app va al manejador que dio MainApplication. */
  fun manejaFallo(e: Exception) = alFallo(e)

  override fun start(): TaskInterface<Void> {
    if (contexto == null) {
      val ctx = ContextoSustituto(app, this)
      contexto = ctx
      ctx.inicioAnsioso()
      oyentes.toList().forEach { it.onReactContextInitialized(ctx) }
    }
    return Hecha()
  }

  override fun reload(reason: String): TaskInterface<Void> {
    apaga()
    start()
    superficie?.vacia()
    actividad?.let { contexto?.onHostResume(it) }
    return Hecha()
  }

  /** La actividad que React tiene delante (la del último onHostResume). */
  private var actividad: Activity? = null

  private fun apaga() {
    antesDeDestruir.toList().forEach { it() }
    contexto?.destroy()
    contexto = null
  }

  override fun destroy(reason: String, ex: Exception?): TaskInterface<Void> = destroy(reason, ex) {}

  /**
   * Teardown runs synchronously here, and the callback always gets true before this returns. React
   * Native finishes destruction asynchronously.
   */
  override fun destroy(reason: String, ex: Exception?, onDestroyFinished: (Boolean) -> Unit): TaskInterface<Void> {
    apaga()
    superficie?.vacia()
    onDestroyFinished(true)
    return Hecha()
  }

  override fun invalidate() { apaga() }

  override fun createSurface(context: Context, moduleName: String, initialProps: Bundle?): ReactSurface {
    start()
    return SuperficieSustituta(context, moduleName).also { superficie = it }
  }

  override fun onHostResume(activity: Activity?, defaultBackButtonImpl: DefaultHardwareBackBtnHandler?) = onHostResume(activity)
  override fun onHostResume(activity: Activity?) {
    estado = LifecycleState.RESUMED
    actividad = activity
    start()
    contexto?.onHostResume(activity)
  }
  /**
   * This stub ignores the call. ReactHostImpl passes the leave hint on to the current React
   * context.
   */
  override fun onHostLeaveHint(activity: Activity?) {}
  override fun onHostPause(activity: Activity?) = onHostPause()
  override fun onHostPause() {
    estado = LifecycleState.BEFORE_RESUME
    contexto?.onHostPause()
  }
  override fun onHostDestroy() {
    estado = LifecycleState.BEFORE_CREATE
    actividad = null
    contexto?.onHostDestroy()
  }
  override fun onHostDestroy(activity: Activity?) { if (activity === actividad) onHostDestroy() }
  /**
   * This always returns false here, so the activity handles Back itself. React Native sends
   * hardwareBackPress to JS and returns true while an instance is running.
   */
  override fun onBackPressed() = false
  override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: android.content.Intent?) {
    contexto?.onActivityResult(activity, requestCode, resultCode, data)
  }
  override fun onWindowFocusChange(hasFocus: Boolean) { contexto?.onWindowFocusChange(hasFocus) }
  override fun onNewIntent(intent: android.content.Intent) { contexto?.onNewIntent(actividad, intent) }
  /**
   * This stub ignores configuration changes. React Native forwards them to its appearance module
   * on the current context.
   */
  override fun onConfigurationChanged(context: Context) {}
  override fun addBeforeDestroyListener(onBeforeDestroy: () -> Unit) { antesDeDestruir += onBeforeDestroy }
  override fun removeBeforeDestroyListener(onBeforeDestroy: () -> Unit) { antesDeDestruir -= onBeforeDestroy }
  override fun addReactInstanceEventListener(listener: ReactInstanceEventListener) { oyentes += listener }
  override fun removeReactInstanceEventListener(listener: ReactInstanceEventListener) { oyentes -= listener }
}

/** La superficie que muestra ReactActivity: una ReactRootView donde se montan las vistas. */
class SuperficieSustituta(private val ctx: Context, private val modulo: String) : ReactSurface {
  private val raiz = ReactRootView(ctx)
  private var corriendo = false
  val vistas = mutableMapOf<Int, Pair<View, ViewManager<View, *>>>()

  init {
    // Como Fabric: los hijos de la raíz se miden y colocan desde fuera, a su tamaño.
    raiz.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> vistas.values.forEach { coloca(it.first) } }
  }

  fun monta(tag: Int, vista: View, gestor: ViewManager<View, *>) {
    vistas[tag] = vista to gestor
    raiz.addView(vista, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    coloca(vista)
  }

  fun suelta(tag: Int) {
    val (vista, gestor) = vistas.remove(tag) ?: return
    raiz.removeView(vista)
    gestor.onDropViewInstance(vista)
  }

  fun vacia() { vistas.keys.toList().forEach { suelta(it) } }

  private fun coloca(v: View) {
    val w = View.MeasureSpec.makeMeasureSpec(raiz.width, View.MeasureSpec.EXACTLY)
    val h = View.MeasureSpec.makeMeasureSpec(raiz.height, View.MeasureSpec.EXACTLY)
    v.measure(w, h)
    v.layout(0, 0, raiz.width, raiz.height)
  }

  /**
   * Every surface gets the fixed id 1 in this stub, whereas React Native gives each surface its
   * own id.
   */
  override val surfaceID = 1
  override val moduleName = modulo
  override val isRunning get() = corriendo
  override val view: ViewGroup = raiz
  override val context = ctx
  override fun prerender(): TaskInterface<Void> = Hecha()
  override fun start(): TaskInterface<Void> { corriendo = true; return Hecha() }
  override fun stop(): TaskInterface<Void> { corriendo = false; return Hecha() }
  override fun clear() { vacia() }
  override fun detach() {}
}

/** El contexto de React: registro de módulos, emisor de eventos de JS y despachador de eventos de vistas. */
class ContextoSustituto(base: Context, val anfitrion: AnfitrionSustituto) :
  ReactApplicationContext(base), EventDispatcherProvider {

  /** Las colas de React Native (UI en el hilo principal, módulos y JS en hilos propios), como ReactInstance. */
  val colas: ReactQueueConfiguration = ReactQueueConfigurationImpl.create(ReactQueueConfigurationSpec.createDefault()) { e -> anfitrion.manejaFallo(e) }
  private val modulos = LinkedHashMap<String, NativeModule>()
  private val creadosEnBloque = mutableMapOf<ReactPackage, List<NativeModule>>()
  private var gestores: List<ViewManager<View, *>>? = null
  private var vivo = true

  init { initializeMessageQueueThreads(colas) }

  /** Los módulos que piden inicio ansioso se crean al arrancar, como en React Native. */
  fun inicioAnsioso() {
    for (p in anfitrion.paquetes) if (p is BaseReactPackage) {
      for (info in p.getReactModuleInfoProvider().getReactModuleInfos().values) {
        if (info.needsEagerInit) modulo(info.name)
      }
    }
  }

  /** El módulo de ese nombre, creado desde su paquete en la primera llamada. */
  @Synchronized
  fun modulo(nombre: String): NativeModule? {
    modulos[nombre]?.let { return it }
    var hecho: NativeModule? = null
    for (p in anfitrion.paquetes) {
      hecho = if (p is BaseReactPackage) {
        if (p.getReactModuleInfoProvider().getReactModuleInfos().containsKey(nombre)) p.getModule(nombre, this) else null
      } else {
        enBloque(p).firstOrNull { it.name == nombre }
      }
      if (hecho != null) break
    }
    hecho ?: return null
    modulos[nombre] = hecho
    hecho.initialize()
    return hecho
  }

  /** Los módulos de un paquete sin ReactModuleInfo: React Native los crea todos juntos. */
  private fun enBloque(p: ReactPackage) = creadosEnBloque.getOrPut(p) { p.createNativeModules(this) }

  @Suppress("UNCHECKED_CAST")
  fun gestor(nombre: String): ViewManager<View, *>? {
    val todos = gestores ?: anfitrion.paquetes.flatMap { it.createViewManagers(this) as List<ViewManager<View, *>> }
    gestores = todos
    return todos.firstOrNull { it.name == nombre }
  }

  @Suppress("UNCHECKED_CAST")
  override fun <T : NativeModule> getNativeModule(nativeModuleInterface: Class<T>): T? {
    synchronized(this) { modulos.values.firstOrNull { nativeModuleInterface.isInstance(it) }?.let { return it as T } }
    for (p in anfitrion.paquetes) if (p is BaseReactPackage) {
      val info = p.getReactModuleInfoProvider().getReactModuleInfos().values.firstOrNull { it.className == nativeModuleInterface.name }
      if (info != null) return modulo(info.name) as T?
    }
    val suelto = anfitrion.paquetes.filter { it !is BaseReactPackage }.flatMap(::enBloque).firstOrNull { nativeModuleInterface.isInstance(it) }
    return suelto?.let { modulo(it.name) } as T?
  }
  override fun getNativeModule(moduleName: String): NativeModule? = modulo(moduleName)
  override fun <T : NativeModule> hasNativeModule(nativeModuleInterface: Class<T>) = getNativeModule(nativeModuleInterface) != null
  override fun getNativeModules(): Collection<NativeModule> = synchronized(this) { modulos.values.toList() }

  /** Los módulos de JS: emit de RCTDeviceEventEmitter llega al lado JS como evento. */
  @Suppress("UNCHECKED_CAST")
  override fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T =
    java.lang.reflect.Proxy.newProxyInstance(jsInterface.classLoader, arrayOf(jsInterface)) { _, metodo, args ->
      if (metodo.name == "emit") emite(args[0] as String, args.getOrNull(1))
      else anfitrion.salida("js ${jsInterface.simpleName}.${metodo.name} ${Json.de(args?.toList() ?: emptyList<Any>())}")
      null
    } as T

  override fun emitDeviceEvent(eventName: String, data: Any?) = emite(eventName, data)
  private fun emite(nombre: String, datos: Any?) = anfitrion.salida("evento $nombre ${Json.de(datos)}")

  private val despachador = object : EventDispatcher {
    private val emisor = object : RCTModernEventEmitter {
      override fun receiveEvent(surfaceId: Int, targetTag: Int, eventName: String, params: WritableMap?) =
        anfitrion.salida("vista $targetTag $eventName ${Json.de(params)}")
      override fun receiveEvent(surfaceId: Int, targetTag: Int, eventName: String, canCoalesceEvent: Boolean,
                                customCoalesceKey: Int, params: WritableMap?, category: Int) =
        receiveEvent(surfaceId, targetTag, eventName, params)
      override fun receiveEvent(targetTag: Int, eventName: String, params: WritableMap?) =
        receiveEvent(-1, targetTag, eventName, params)
      // Touch events are dropped here instead of being delivered to JS.
      override fun receiveTouches(eventName: String, touches: com.facebook.react.bridge.WritableArray, changedIndices: com.facebook.react.bridge.WritableArray) {}
    }
    // Each event goes to the emitter at once and is then disposed, with no queueing or coalescing.
    // The listeners registered below are ignored too, unlike in React Native's event dispatcher.
    override fun dispatchEvent(event: Event<*>) { event.dispatchModern(emisor); event.dispose() }
    override fun dispatchAllEvents() {}
    override fun addListener(listener: EventDispatcherListener) {}
    override fun removeListener(listener: EventDispatcherListener) {}
    override fun addBatchEventDispatchedListener(listener: BatchEventDispatchedListener) {}
    override fun removeBatchEventDispatchedListener(listener: BatchEventDispatchedListener) {}
    override fun onCatalystInstanceDestroyed() {}
  }
  override fun getEventDispatcher(): EventDispatcher = despachador

  override fun handleException(e: Exception) = anfitrion.manejaFallo(e)
  override fun isBridgeless() = true
  override fun hasActiveReactInstance() = vivo
  override fun hasReactInstance() = vivo
  override fun hasActiveCatalystInstance() = false
  override fun hasCatalystInstance() = false
  override fun getCatalystInstance(): CatalystInstance = throw UnsupportedOperationException("sin puente")
  /**
   * This returns null here, whereas a bridgeless React Native context returns its Fabric UI
   * manager.
   */
  override fun getFabricUIManager(): UIManager? = null
  override fun getJavaScriptContextHolder(): JavaScriptContextHolder? = null
  override fun getJSCallInvokerHolder(): CallInvokerHolder? = null
  override fun getSourceURL(): String? = null
  override fun registerSegment(segmentId: Int, path: String, callback: Callback) {}

  override fun destroy() {
    vivo = false
    getNativeModules().forEach { try { it.invalidate() } catch (_: Throwable) {} }
    synchronized(this) { modulos.clear() }
    colas.destroy()
  }
}
