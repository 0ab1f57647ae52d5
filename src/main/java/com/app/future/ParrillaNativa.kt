package com.app.future

import android.animation.ValueAnimator
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Outline
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.Animatable
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.SystemClock
import android.text.TextUtils
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.controller.BaseControllerListener
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.common.Priority
import com.facebook.imagepipeline.common.ResizeOptions
import com.facebook.imagepipeline.image.ImageInfo
import com.facebook.imagepipeline.postprocessors.IterativeBoxBlurPostProcessor
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.PixelUtil
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.UIManagerHelper

// Helpers de lectura segura del mapa que manda React.
internal fun colorDe(s: String?, def: Int): Int =
    try { if (s.isNullOrEmpty()) def else Color.parseColor(s) } catch (e: Exception) { def }
/**
 * A missing or null key reads as "", 0.0 or false, so callers need no presence checks.
 */
internal fun str(m: ReadableMap, k: String): String = if (m.hasKey(k) && !m.isNull(k)) m.getString(k) ?: "" else ""
internal fun num(m: ReadableMap, k: String): Double = if (m.hasKey(k) && !m.isNull(k)) m.getDouble(k) else 0.0
internal fun bool(m: ReadableMap, k: String): Boolean = m.hasKey(k) && !m.isNull(k) && m.getBoolean(k)

/**
 * Parrilla de carteles en nativo: un RecyclerView en cuadrícula dentro de una vista de React Native,
 * manejable con la cruceta y que avisa a JS de foco, pulsaciones y salidas por los bordes.
 */
class ParrillaNativa(ctx: Context) : FrameLayout(ctx) {

  private val lista = RecyclerView(ctx)
  private val datos = mutableListOf<Peli>()
  private var cols = 4
  private var anchoDp = 180f
  private var huecoDp = 16f
  private var nombreDp = 16f
  private var anioDp = 14f
  private var notaDp = 14f
  private var radioDp = 14f
  private var sepDp = 6f
  private var pie = ""
  private var lite = false
  private var borroso = false
  private val fuente: Typeface? = try { Typeface.createFromAsset(ctx.assets, "fonts/Inter_bold.ttf") } catch (e: Exception) { null }
  private val fuenteNormal: Typeface? = try { Typeface.createFromAsset(ctx.assets, "fonts/Inter.ttf") } catch (e: Exception) { null }
  private var ultimoFoco = -1
  private var avisoFinal = -1

  private val gestor = object : GridLayoutManager(ctx, cols) {
    // Mantiene la tarjeta enfocada centrada en vertical.
    override fun requestChildRectangleOnScreen(parent: RecyclerView, child: View, rect: Rect, immediate: Boolean, focusedChildVisible: Boolean): Boolean {
      // dy is the card's centre minus the list's centre. For example, top 400 and height 300 give
      // 550, and a list height of 600 gives 300, so dy is 250. Returning false at 0 means nothing
      // was scrolled.
      val dy = (child.top + child.height / 2) - parent.height / 2
      if (dy == 0) return false
      // In lite mode the jump is instant instead of animated.
      if (lite || immediate) parent.scrollBy(0, dy) else parent.smoothScrollBy(0, dy)
      return true
    }
    // Navegación con la cruceta dentro de la cuadrícula; en los bordes se avisa a JS y el foco se queda donde está.
    override fun onInterceptFocusSearch(focused: View, direction: Int): View? {
      // Devuelve la vista de la posición si ya está montada; si no, desplaza hasta ella y la enfoca en cuanto aparezca.
      fun buscaOEnfoca(actual: View, i: Int): View {
        // If the target card is not laid out yet, the current view is returned so focus stays put
        // for this key press. The scroll and the posted requestFocus then move focus once the card
        // is laid out.
        findViewByPosition(i)?.let { return it }
        lista.scrollToPosition(i)
        lista.post { findViewByPosition(i)?.requestFocus() }
        return actual
      }
      // Views that are not adapter items, or not yet placed, return null and fall back to the
      // default focus search.
      val item = lista.findContainingItemView(focused) ?: return null
      val pos = lista.getChildAdapterPosition(item)
      if (pos == RecyclerView.NO_POSITION) return null
      val total = datos.size
      return when (direction) {
        View.FOCUS_RIGHT -> when {
          (pos % cols == cols - 1) || pos == total - 1 -> focused
          else -> buscaOEnfoca(focused, pos + 1)
        }
        View.FOCUS_LEFT -> when {
          (pos % cols == 0) -> {
            val map = Arguments.createMap(); map.putString("dir", "izquierda"); map.putInt("indice", pos)
            emite("topSalir", map)
            focused
          }
          else -> buscaOEnfoca(focused, pos - 1)
        }
        View.FOCUS_DOWN -> {
          // Example with cols 4 and total 10: from 5, position 9 exists and is taken. From 6,
          // position 10 does not exist. The last row is 9 / 4 = 2 and 6 is in row 1, so focus
          // jumps to the last item, 9.
          if (pos + cols < total) {
            buscaOEnfoca(focused, pos + cols)
          } else {
            // Sin fila completa debajo: se baja al último elemento, o en la última fila se avisa una sola vez de que se llegó al final.
            val ultima = (total - 1) / cols
            val esUltimaFila = (pos / cols) == ultima
            if (!esUltimaFila) {
              buscaOEnfoca(focused, total - 1)
            } else {
              if (pie.isNotEmpty()) {
                // avisoFinal holds the item count for which topFinal was already sent, so it fires
                // once per count. Appending items changes the count and allows one new event. A
                // full reload resets it to -1.
                if (avisoFinal != total) {
                  avisoFinal = total
                  val map = Arguments.createMap(); map.putInt("indice", pos)
                  emite("topFinal", map)
                }
              }
              focused
            }
          }
        }
        View.FOCUS_UP -> when {
          (pos < cols) -> {
            val map = Arguments.createMap(); map.putString("dir", "arriba"); map.putInt("indice", pos)
            emite("topSalir", map)
            focused
          }
          else -> buscaOEnfoca(focused, pos - cols)
        }
        else -> null
      }
    }
  }

  init {
    isFocusable = true
    descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
    lista.layoutManager = gestor
    lista.itemAnimator = null
    lista.setHasFixedSize(true)
    lista.clipToPadding = false
    lista.clipChildren = false
    lista.isVerticalScrollBarEnabled = false
    lista.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
    lista.setItemViewCacheSize(8)
    gestor.isItemPrefetchEnabled = true
    gestor.initialPrefetchItemCount = 8
    gestor.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
      // The footer position takes the whole row, so it always starts on a new line below the
      // cards.
      override fun getSpanSize(p: Int): Int = if (p >= datos.size) cols else 1
    }
    lista.adapter = Adaptador()
    addView(lista, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
  }

  // Al entrar desde arriba se elige la tarjeta de la primera fila visible más cercana en horizontal;
  // si no, la última enfocada si sigue entera en pantalla, o la primera visible.
  override fun requestFocus(direction: Int, previouslyFocusedRect: Rect?): Boolean {
    // With no items, false is returned so focus can go elsewhere.
    if (datos.isEmpty()) return false
    val firstCompleta = gestor.findFirstCompletelyVisibleItemPosition().takeIf { it >= 0 }
    val p = firstCompleta ?: gestor.findFirstVisibleItemPosition()
    if (direction == View.FOCUS_DOWN && previouslyFocusedRect != null && p >= 0) {
      // ini is the start of p's row. For example, p 6 with cols 4 gives 4.
      val ini = p - (p % cols)
      val x0 = previouslyFocusedRect.centerX()
      var mejor: View? = null; var mejorDist = Int.MAX_VALUE
      val fin = Math.min(ini + cols, datos.size)
      for (i in ini until fin) {
        val v = gestor.findViewByPosition(i) ?: continue
        // Adding lista.left places the card's centre in this view's coordinates, the same space as
        // previouslyFocusedRect.
        val cx = v.left + v.width / 2 + lista.left
        val d = Math.abs(cx - x0)
        if (d < mejorDist) { mejorDist = d; mejor = v }
      }
      if (mejor != null && mejor.requestFocus()) return true
    }
    var v: View? = ultimoFoco.takeIf { it >= 0 }?.let { gestor.findViewByPosition(it) }
    // The last focused card is only reused if it lies fully inside the list vertically.
    if (v != null && (!v.isShown || v.top < 0 || v.bottom > lista.height)) v = null
    if (v == null) v = gestor.findViewByPosition(Math.max(0, p))
    if (v != null) return v.requestFocus()
    return super.requestFocus(direction, previouslyFocusedRect)
  }

  // Vuelve a medir y colocar la vista en el siguiente frame.
  override fun requestLayout() {
    super.requestLayout()
    post {
      // Both specs are EXACTLY the current width and height, so this view keeps its size while its
      // children are measured and laid out again.
      measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY))
      layout(left, top, right, bottom)
    }
  }

  fun setMedidas(m: ReadableMap?) {
    if (m == null) return
    // At least 1 column, because cols is used as a divisor and modulus in focus navigation.
    val nCols = num(m, "columnas").toInt().coerceAtLeast(1)
    val nBorroso = bool(m, "borroso")
    // Only columns, width, gap and blur trigger a full rebind. Changes to font sizes, radius, sep
    // or lite only reach cards when they are bound again.
    val cambioGeo = nCols != cols || num(m, "ancho").toFloat() != anchoDp
      || num(m, "hueco").toFloat() != huecoDp || nBorroso != borroso
    borroso = nBorroso
    cols = nCols
    // Non-positive values keep the previous setting. The gap is the exception and accepts 0.
    anchoDp = num(m, "ancho").toFloat().let { if (it > 0) it else anchoDp }
    huecoDp = num(m, "hueco").toFloat()
    nombreDp = num(m, "nombreFs").toFloat().let { if (it > 0) it else nombreDp }
    anioDp = num(m, "anioFs").toFloat().let { if (it > 0) it else anioDp }
    notaDp = num(m, "notaFs").toFloat().let { if (it > 0) it else notaDp }
    radioDp = num(m, "radio").toFloat().let { if (it > 0) it else radioDp }
    sepDp = num(m, "sep").toFloat().let { if (it > 0) it else sepDp }
    lite = bool(m, "lite")
    gestor.spanCount = cols
    val relleno = px(num(m, "relleno").toFloat()).toInt()
    // The bottom padding is a fixed 60 dp whatever relleno is. With clipToPadding off, the last
    // row can scroll up into it.
    lista.setPadding(relleno, relleno, relleno, px(60f).toInt())
    if (cambioGeo) conservandoFoco { lista.adapter?.notifyDataSetChanged() }
  }

  /** Aplica un cambio al adaptador sin perder el foco: la lista lo retiene mientras tanto y luego se devuelve a la tarjeta que lo tenía. */
  private fun conservandoFoco(cambio: () -> Unit) {
    // While cards are rebound, the list blocks its descendants and takes focus itself, so focus
    // stays inside the grid instead of leaving it. The card position is stored as pending and
    // focused again once its view exists. For example, position 12 with 8 items left becomes 7.
    // With no items it becomes 0, which cumplePendiente treats as out of range and simply releases
    // the list.
    val conFoco = lista.focusedChild
    if (conFoco == null) { cambio(); return }
    val elegido = lista.getChildAdapterPosition(conFoco)
    lista.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
    lista.isFocusable = true
    lista.requestFocus()
    cambio()
    if (elegido >= 0) {
      pendiente = elegido.coerceAtMost(datos.size.coerceAtLeast(1) - 1)
      pendienteEn = SystemClock.uptimeMillis()
    }
    lista.post { cumplePendiente() }
  }

  /** Texto de la fila de pie, tras el último elemento; vacío la quita. */
  fun setPie(t: String?) {
    val habia = pie.isNotEmpty()
    pie = t ?: ""
    val hay = pie.isNotEmpty()
    val adaptador = lista.adapter ?: return
    // The footer's adapter position is always datos.size. The notify call matches whether the
    // footer was added, removed or kept.
    if (habia && !hay) adaptador.notifyItemRemoved(datos.size)
    else if (!habia && hay) adaptador.notifyItemInserted(datos.size)
    else if (habia && hay) adaptador.notifyItemChanged(datos.size)
  }

  fun setItems(arr: ReadableArray?) {
    val nuevos = mutableListOf<Peli>()
    if (arr != null) for (i in 0 until arr.size()) {
      // Null entries are skipped, so indices in events count only the entries that were kept.
      val m = arr.getMap(i) ?: continue
      nuevos += Peli(
        str(m, "id"), str(m, "titulo"), str(m, "fecha"), str(m, "poster"),
        str(m, "nota"), str(m, "cinta"),
        colorDe(str(m, "cintaBg"), Color.rgb(245, 201, 90)), colorDe(str(m, "cintaColor"), Color.WHITE),
        num(m, "rango").toInt(), bool(m, "favorito"),
        num(m, "progreso").toFloat(), bool(m, "pronto")
      )
    }
    val adaptador = lista.adapter ?: return
    // An append needs strictly more items, and the old ids must be an unchanged prefix of the new
    // list. Otherwise only a same-length, same-id list avoids a full reload.
    val sePuedeAgregar = nuevos.size > datos.size && datos.indices.all { datos[it].id == nuevos[it].id }
    var refrescarTodo = true
    if (sePuedeAgregar) {
      // Mismos ids al principio y más elementos: se actualizan los cambiados y se añaden los nuevos al final.
      val anterior = datos.size
      for (i in 0 until anterior) {
        if (datos[i] != nuevos[i]) { datos[i] = nuevos[i]; adaptador.notifyItemChanged(i) }
      }
      val sumar = nuevos.subList(anterior, nuevos.size)
      datos += sumar
      adaptador.notifyItemRangeInserted(anterior, sumar.size)
      refrescarTodo = false
    } else {
      val mismosIds = nuevos.size == datos.size && datos.indices.all { datos[it].id == nuevos[it].id }
      if (mismosIds) {
        // Mismos ids: solo se refrescan los elementos que cambiaron.
        for (i in datos.indices) {
          if (datos[i] != nuevos[i]) { datos[i] = nuevos[i]; adaptador.notifyItemChanged(i) }
        }
        refrescarTodo = false
      }
      if (refrescarTodo) {
        // Lista distinta: se recarga entera y se vuelve arriba.
        datos.clear(); datos.addAll(nuevos)
        avisoFinal = -1
        conservandoFoco {
          adaptador.notifyDataSetChanged()
          lista.scrollToPosition(0)
        }
        // After a full reload scrolls to the top, a pending position held by the list is reset to
        // the first item.
        if (pendiente > 0 && lista.isFocused) pendiente = 0
      }
    }
    // A pending position set earlier, for example by enfocar beyond the old size, gets another
    // attempt now that the data has changed.
    if (pendiente >= 0) lista.post { cumplePendiente() }
  }

  /** Enfoca el elemento indicado; si aún no está montado, se desplaza hasta él y lo deja pendiente. */
  fun enfocar(indice: Int) {
    if (indice < 0) return
    // An index past the current data is kept pending so a later setItems can satisfy it, as long
    // as that happens within 2.5 s.
    if (indice >= datos.size) { pendiente = indice; pendienteEn = SystemClock.uptimeMillis(); return }
    val v = gestor.findViewByPosition(indice)
    if (v != null) { pendiente = -1; v.requestFocus() }
    else {
      pendiente = indice
      pendienteEn = SystemClock.uptimeMillis()
      // La lista retiene el foco mientras se desplaza hasta el elemento.
      if (hasFocus()) { lista.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS; lista.isFocusable = true; lista.requestFocus() }
      lista.scrollToPosition(indice)
      lista.post { cumplePendiente() }
    }
  }

  private fun primeraVisible(): View? =
    gestor.findViewByPosition(Math.max(0, gestor.findFirstVisibleItemPosition()))

  // Devuelve el foco a las tarjetas (a la vista dada, si la hay) y deja de retenerlo en la lista.
  private fun sueltaLista(v: View? = null) {
    // This undoes the hold made by conservandoFoco or enfocar. If the list no longer has focus, it
    // stops being focusable at once. If it still has focus (no view was given, or that view
    // refused focus), this waits one frame before dropping it.
    if (lista.descendantFocusability != ViewGroup.FOCUS_AFTER_DESCENDANTS) lista.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
    v?.requestFocus()
    if (lista.isFocusable && !lista.isFocused) { lista.isFocusable = false; return }
    if (lista.isFocused) lista.post { if (!lista.isFocused) lista.isFocusable = false }
  }

  private var pendiente = -1

  private var pendienteEn = 0L

  // Intenta enfocar la posición pendiente hasta que su vista exista: hasta 10 reintentos cada 60 ms y caduca a los 2,5 s.
  private fun cumplePendiente(intentos: Int = 0) {
    // An out-of-range pending position also ends the hold. Focus only moves to the first visible
    // card when the list itself had it.
    if (pendiente < 0 || pendiente >= datos.size) {
      sueltaLista(if (lista.isFocused) primeraVisible() else null)
      return
    }
    // A pending position expires 2500 ms after pendienteEn, even if retries remain, so an old
    // request cannot pull focus later.
    if (SystemClock.uptimeMillis() - pendienteEn > 2500) {
      pendiente = -1
      sueltaLista(if (lista.isFocused) primeraVisible() else null)
      return
    }
    val v = gestor.findViewByPosition(pendiente)
    if (v != null) { pendiente = -1; sueltaLista(v); return }
    // This retries up to 10 times, 60 ms apart, which is about 600 ms. After that, focus goes to
    // the first visible card so the list never keeps it.
    if (intentos < 10) lista.postDelayed({ cumplePendiente(intentos + 1) }, 60)
    else sueltaLista(primeraVisible())
  }

  // Precarga en disco los pósters de las tres filas siguientes.
  private fun precarga(desde: Int) {
    val pipeline = Fresco.getImagePipeline()
    val anchoPx = px(anchoDp).toInt()
    // This covers three rows from desde. For example, focus at 5 with cols 4 gives desde 9 and
    // prefetches 9 to 20 at the same 2:3 size as the cards.
    val hasta = Math.min(datos.size, desde + cols * 3)
    for (i in desde until hasta) {
      val url = datos[i].poster
      if (url.isEmpty()) continue
      try {
        val req = ImageRequestBuilder.newBuilderWithSource(Uri.parse(url))
          .setResizeOptions(ResizeOptions(anchoPx, (anchoPx * 1.5f).toInt()))
          .setRequestPriority(Priority.LOW)
          .build()
        pipeline.prefetchToDiskCache(req, null)
      } catch (_: Exception) {}
    }
  }

  private fun emite(evento: String, d: WritableMap) {
    val ctx = context
    if (ctx is ThemedReactContext) {
      // Without an event dispatcher for this view's id, the event is dropped.
      val disp = UIManagerHelper.getEventDispatcherForReactTag(ctx, id) ?: return
      disp.dispatchEvent(EvParrilla(UIManagerHelper.getSurfaceId(ctx), id, evento, d))
    }
  }

  private fun px(dp: Float) = PixelUtil.toPixelFromDIP(dp)

  /** Idioma de los textos fijos de la parrilla. */
  object Locale { var es = true }

  private inner class Tarjeta(val raiz: LinearLayout) : RecyclerView.ViewHolder(raiz) {
    val caja = FrameLayout(raiz.context)
    val marco = FrameLayout(raiz.context)
    val imagen = SimpleDraweeView(raiz.context)
    val rueda = ProgressBar(raiz.context)
    val cinta = TextView(raiz.context)
    val nota = TextView(raiz.context)
    val rango = NumeroContorno(raiz.context, fuente)
    val corazon = Corazon(raiz.context)
    val progresoFondo = View(raiz.context)
    val progreso = View(raiz.context)
    val pronto = TextView(raiz.context)
    val titulo = TextView(raiz.context)
    val fecha = TextView(raiz.context)
    val textos = LinearLayout(raiz.context)
    val aro = View(raiz.context)
    /**
     * pos stays -1 until bound. Click and focus handlers ignore the card until then.
     */
    var pos = -1
    var pulso: ValueAnimator? = null
  }

  private inner class PieVH(v: TextView) : RecyclerView.ViewHolder(v)

  private inner class Adaptador : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    override fun getItemCount() = datos.size + if (pie.isNotEmpty()) 1 else 0
    override fun getItemViewType(position: Int) = if (position >= datos.size) 1 else 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
      val ctx = parent.context
      if (viewType == 1) {
        val t = TextView(ctx).apply {
          gravity = Gravity.CENTER
          setTextColor(Color.parseColor("#9aa2af"))
          typeface = fuente
          setTextSize(TypedValue.COMPLEX_UNIT_PX, px(anioDp + 2))
          setPadding(0, px(18f).toInt(), 0, px(18f).toInt())
          layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
          isFocusable = false
        }
        return PieVH(t)
      }
      val root = LinearLayout(ctx).apply {
        orientation = LinearLayout.VERTICAL
        isFocusable = true
        isFocusableInTouchMode = false
        clipChildren = false
        clipToPadding = false
      }
      val vh = Tarjeta(root)
      root.addView(vh.caja)
      vh.caja.clipChildren = false
      vh.caja.addView(vh.marco)
      vh.marco.clipToOutline = true
      vh.marco.setBackgroundColor(Color.argb(20, 255, 255, 255))
      vh.marco.addView(vh.imagen, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
      vh.imagen.hierarchy.fadeDuration = if (lite) 0 else 120
      vh.marco.addView(vh.rueda, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER))
      vh.rueda.isIndeterminate = true
      vh.rueda.indeterminateTintList = ColorStateList.valueOf(Color.argb(220, 255, 255, 255))
      vh.marco.addView(vh.cinta)
      vh.cinta.gravity = Gravity.CENTER
      vh.cinta.typeface = fuente
      vh.marco.addView(vh.rango)
      vh.marco.addView(vh.nota)
      vh.nota.typeface = fuente
      vh.nota.setTextColor(Color.parseColor("#ffd34d"))
      vh.marco.addView(vh.corazon)
      vh.marco.addView(vh.pronto)
      vh.pronto.gravity = Gravity.CENTER
      vh.pronto.typeface = fuente
      vh.pronto.setTextColor(Color.WHITE)
      vh.pronto.setBackgroundColor(Color.argb(200, 0, 0, 0))
      vh.marco.addView(vh.progresoFondo)
      vh.progresoFondo.setBackgroundColor(Color.argb(140, 0, 0, 0))
      vh.marco.addView(vh.progreso)
      vh.progreso.setBackgroundColor(Color.rgb(255, 30, 30))
      vh.caja.addView(vh.aro)
      vh.textos.orientation = LinearLayout.VERTICAL
      root.addView(vh.textos)
      vh.textos.addView(vh.titulo)
      vh.titulo.maxLines = 2
      vh.titulo.ellipsize = TextUtils.TruncateAt.END
      vh.titulo.typeface = fuente
      vh.titulo.setTextColor(Color.parseColor("#f3f5f9"))
      vh.textos.addView(vh.fecha)
      vh.fecha.maxLines = 1
      vh.fecha.typeface = fuente
      vh.fecha.setTextColor(Color.parseColor("#9aa2af"))
      root.setOnClickListener { if (vh.pos >= 0) { val d = Arguments.createMap(); d.putInt("indice", vh.pos); emite("topPulsar", d) } }
      // Returning true consumes the long press so a normal click does not also fire.
      root.setOnLongClickListener { if (vh.pos >= 0) { val d = Arguments.createMap(); d.putInt("indice", vh.pos); emite("topLargo", d) }; true }
      root.setOnFocusChangeListener { _, tiene ->
        if (tiene) Log.i("ReactNativeJS", "'[foco]', 'nativa-${vh.pos}'")
        vh.aro.visibility = if (tiene) View.VISIBLE else View.INVISIBLE
        if (tiene && vh.pos >= 0) {
          // ultimoFoco is what requestFocus uses to return to the same card. Prefetching starts
          // one row below the focused card.
          ultimoFoco = vh.pos
          precarga(vh.pos + cols)
          val d = Arguments.createMap(); d.putInt("indice", vh.pos); emite("topFoco", d)
        }
      }
      return vh
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
      if (holder is PieVH) {
        val v = holder.itemView as TextView
        v.text = pie
        v.setTextSize(TypedValue.COMPLEX_UNIT_PX, px(anioDp + 2))
        return
      }
      val vh = holder as Tarjeta
      val p = datos[position]
      vh.pos = position

      val anchoPx = px(anchoDp).toInt()
      // Posters are 2:3. For example, anchoDp 180 at density 2 gives 360 × 540 px.
      val altoPx = (anchoPx * 1.5f).toInt()
      val radioPx = px(radioDp)
      // caja is the poster plus borde on every side, and marco is centred in it, so the focus ring
      // in aro draws in that margin.
      val borde = px(4f).toInt()

      RecyclerView.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
        // Only vertical spacing comes from the gap. Horizontally, cards are centred within their
        // span.
        bottomMargin = px(huecoDp).toInt()
      }.also { vh.raiz.layoutParams = it }
      vh.raiz.gravity = Gravity.CENTER_HORIZONTAL
      vh.raiz.setPadding(0, borde, 0, 0)
      vh.raiz.clipChildren = false
      vh.raiz.clipToPadding = false
      vh.caja.layoutParams = LinearLayout.LayoutParams(anchoPx + borde * 2, altoPx + borde * 2)
      vh.marco.layoutParams = FrameLayout.LayoutParams(anchoPx, altoPx, Gravity.CENTER)
      vh.marco.outlineProvider = object : ViewOutlineProvider() {
        override fun getOutline(view: View, outline: Outline) {
          outline.setRoundRect(0, 0, view.width, view.height, radioPx)
        }
      }

      vh.aro.layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
      vh.aro.background = GradientDrawable().apply {
        // The ring stroke is 20% of the radius and at least 2 px. Its corner radius adds borde so
        // it stays concentric with the poster.
        setStroke(Math.max(2f, px(radioDp * 0.2f)).toInt(), Color.argb(235, 255, 30, 30))
        cornerRadius = radioPx + borde
        setColor(Color.TRANSPARENT)
      }
      // A holder rebound while focused keeps its ring visible.
      vh.aro.visibility = if (vh.raiz.hasFocus()) View.VISIBLE else View.INVISIBLE
      vh.caja.scaleX = 1f
      vh.caja.scaleY = 1f
      // Recycled holders may still carry a pulse from their previous item, so it is cancelled
      // before a new one starts.
      vh.pulso?.cancel()
      vh.marco.alpha = 1f
      vh.rueda.visibility = View.VISIBLE
      // Pulso de opacidad mientras carga el póster.
      if (!lite && p.poster.isNotEmpty()) {
        vh.pulso = ValueAnimator.ofFloat(1f, 0.45f).apply {
          duration = 700
          repeatMode = ValueAnimator.REVERSE
          repeatCount = ValueAnimator.INFINITE
          addUpdateListener { vh.marco.alpha = it.animatedValue as Float }
          start()
        }
      }

      fun paraBrillo() {
        vh.pulso?.cancel(); vh.pulso = null
        vh.marco.alpha = 1f
      }
      // The spinner is 26% of the card width, clamped between 18 and 48 dp. At 360 px wide that
      // gives 93 px, clamped to 48 dp.
      val tam = (anchoPx * 0.26f).toInt().coerceIn(px(18f).toInt(), px(48f).toInt())
      vh.rueda.layoutParams = FrameLayout.LayoutParams(tam, tam, Gravity.CENTER)

      if (p.poster.isNotEmpty()) {
        val req = ImageRequestBuilder.newBuilderWithSource(Uri.parse(p.poster))
          .setResizeOptions(ResizeOptions(anchoPx, altoPx))
          .setRequestPriority(Priority.HIGH)
        // This blurs with 3 box-blur iterations at radius 22.
        if (borroso) req.setPostprocessor(IterativeBoxBlurPostProcessor(3, 22))
        val ctrl = Fresco.newDraweeControllerBuilder()
          .setOldController(vh.imagen.controller)
          .setImageRequest(req.build())
          .setControllerListener(object : BaseControllerListener<ImageInfo>() {
            // Both success and failure stop the spinner and the pulse, so neither keeps running on
            // a broken poster.
            override fun onFinalImageSet(id: String?, info: ImageInfo?, anim: Animatable?) {
              vh.rueda.visibility = View.GONE; paraBrillo()
            }
            override fun onFailure(id: String?, t: Throwable?) {
              vh.rueda.visibility = View.GONE; paraBrillo()
            }
          })
          .build()
        vh.imagen.controller = ctrl
      } else {
        // Clearing the image stops a recycled card from showing the previous poster.
        vh.imagen.setImageURI(null as Uri?)
        vh.rueda.visibility = View.GONE
      }
      vh.imagen.alpha = if (p.pronto) 0.72f else 1f

      if (p.cinta.isNotEmpty()) {
        vh.cinta.visibility = View.VISIBLE
        vh.cinta.text = p.cinta
        vh.cinta.setBackgroundColor(p.cintaBg)
        vh.cinta.setTextColor(p.cintaColor)
        val doble = p.cinta.contains('\n')
        // The size is 6.5% of the width, at least 8.5 dp, and 10% smaller with two lines. For
        // example, 360 px gives 23.4 px, or 21.06 px with two lines.
        val tamC = Math.max(px(8.5f), anchoPx * 0.065f) * (if (doble) 0.9f else 1f)
        vh.cinta.setTextSize(TypedValue.COMPLEX_UNIT_PX, tamC)
        // Con dos renglones se aprieta el interlineado.
        vh.cinta.setLineSpacing(0f, if (doble) 0.95f else 1f)
        vh.cinta.setPadding(0, (anchoPx * 0.02f).toInt(), 0, (anchoPx * 0.02f).toInt())
        // Banda girada 45° sobre la esquina superior derecha.
        val ancho = (anchoPx * 0.95f).toInt()
        vh.cinta.layoutParams = FrameLayout.LayoutParams(ancho, WRAP_CONTENT).apply {
          // leftMargin works out to 0.35 × anchoPx (126 px at 360). The rotated band runs past the
          // right edge and is cut off by marco's rounded outline.
          leftMargin = (anchoPx - ancho + anchoPx * 0.3f).toInt()
          topMargin = (anchoPx * (if (doble) 0.13f else 0.1f)).toInt()
        }
        vh.cinta.rotation = 45f
      } else vh.cinta.visibility = View.GONE

      if (p.nota.isNotEmpty()) {
        vh.nota.visibility = View.VISIBLE
        vh.nota.text = "★ ${p.nota}"
        vh.nota.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.max(px(notaDp), anchoPx * 0.075f))
        vh.nota.background = GradientDrawable().apply {
          setColor(Color.argb(170, 0, 0, 0)); cornerRadius = px(8f)
        }
        vh.nota.setPadding(px(8f).toInt(), px(3f).toInt(), px(8f).toInt(), px(3f).toInt())
        vh.nota.layoutParams = FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.BOTTOM or Gravity.END).apply {
          rightMargin = (anchoPx * 0.045f).toInt()
          bottomMargin = rightMargin
        }
      } else vh.nota.visibility = View.GONE

      if (p.rango > 0) {
        vh.rango.visibility = View.VISIBLE
        vh.rango.texto = p.rango.toString()
        vh.rango.tam = Math.max(px(24f), anchoPx * 0.30f)
        vh.rango.layoutParams = FrameLayout.LayoutParams(
          (vh.rango.tam * 0.7f * vh.rango.texto.length + vh.rango.tam * 0.2f).toInt(),
          (vh.rango.tam * 1.1f).toInt(),
          Gravity.BOTTOM or Gravity.START
        ).apply { leftMargin = (anchoPx * 0.04f).toInt(); bottomMargin = (anchoPx * 0.03f).toInt() }
        vh.rango.invalidate()
      } else vh.rango.visibility = View.GONE

      // El corazón de favorito no se muestra en los próximos estrenos.
      if (p.favorito && !p.pronto) {
        vh.corazon.visibility = View.VISIBLE
        val tamC = Math.max(px(30f), anchoPx * 0.19f).toInt()
        vh.corazon.layoutParams = FrameLayout.LayoutParams(tamC, tamC).apply {
          leftMargin = (anchoPx * 0.035f).toInt(); topMargin = leftMargin
        }
      } else vh.corazon.visibility = View.GONE

      if (p.pronto) {
        vh.pronto.visibility = View.VISIBLE
        vh.pronto.text = if (Locale.es) "DISPONIBLE PRÓXIMAMENTE" else "COMING SOON"
        vh.pronto.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.max(px(10.5f), anchoPx * 0.07f))
        vh.pronto.setPadding(px(6f).toInt(), px(7f).toInt(), px(6f).toInt(), px(7f).toInt())
        vh.pronto.layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM)
      } else vh.pronto.visibility = View.GONE

      // The bar only shows between 2% and 97% watched.
      if (p.progreso > 0.02f && p.progreso < 0.97f) {
        val alto = px(5f).toInt()
        vh.progresoFondo.visibility = View.VISIBLE
        vh.progreso.visibility = View.VISIBLE
        vh.progresoFondo.layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, alto, Gravity.BOTTOM)
        vh.progreso.layoutParams = FrameLayout.LayoutParams((anchoPx * p.progreso).toInt(), alto, Gravity.BOTTOM or Gravity.START)
      } else {
        vh.progresoFondo.visibility = View.GONE
        vh.progreso.visibility = View.GONE
      }

      val sep = px(sepDp).toInt()
      vh.titulo.text = p.titulo
      vh.titulo.setTextSize(TypedValue.COMPLEX_UNIT_PX, px(nombreDp))
      vh.titulo.setLineSpacing(0f, 1.1f)
      vh.titulo.includeFontPadding = false
      vh.titulo.layoutParams = LinearLayout.LayoutParams(anchoPx, WRAP_CONTENT)
      vh.fecha.text = if (p.fecha.isEmpty()) " " else p.fecha  // un espacio conserva la altura del renglón
      vh.fecha.setTextSize(TypedValue.COMPLEX_UNIT_PX, px(anioDp))
      vh.fecha.includeFontPadding = false
      vh.fecha.layoutParams = LinearLayout.LayoutParams(anchoPx, WRAP_CONTENT).apply {
        topMargin = (sep * 0.6f).toInt()
      }
      // Alto fijo para dos renglones de título y uno de fecha, así todas las tarjetas miden igual.
      vh.textos.layoutParams = LinearLayout.LayoutParams(
        anchoPx,
        (px(nombreDp) * 1.1f * 2 * 1.2f + px(anioDp) * 1.3f + sep).toInt()
      ).apply { topMargin = sep - borde }
      vh.caja.setPadding(0, 0, 0, 0)
    }
  }
}
