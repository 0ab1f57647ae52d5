package com.app.future

import android.content.pm.PackageManager
import androidx.mediarouter.media.MediaRouteDiscoveryRequest
import androidx.mediarouter.media.MediaRouteProvider
import androidx.mediarouter.media.MediaRouter
import com.google.android.gms.cast.CastMediaControlIntent
import com.google.android.gms.cast.framework.CastContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CastRutasTest {
  private val lineas = mutableListOf<String>()
  private val js by lazy { Prueba.lanza(lineas) }
  private val app get() = RuntimeEnvironment.getApplication()

  /** Un proveedor de rutas del aparato: recuerda la última petición de descubrimiento. */
  private class Proveedor(ctx: android.content.Context) : MediaRouteProvider(ctx) {
    var peticion: MediaRouteDiscoveryRequest? = null
    var veces = 0
    override fun onDiscoveryRequestChanged(request: MediaRouteDiscoveryRequest?) { peticion = request; veces++ }
  }

  // Cada prueba es un proceso nuevo: MediaRouter empieza sin rutas ni oyentes.
  @Before fun routerNuevo() = MediaRouter::class.java.getDeclaredField("sGlobal").run { isAccessible = true; set(null, null) }

  private fun proveedor() = Proveedor(app).also { MediaRouter.getInstance(app).addProvider(it) }
  private fun activa(on: Boolean) { js.linea("""{"llamar":"CastRutas.activa","args":[$on]}"""); js.esperar(50) }

  @Test fun alActivarElProveedorVeUnaBusquedaActivaDeCast() {
    val p = proveedor()
    activa(true)
    val pedido = p.peticion!!
    assertTrue(pedido.isActiveScan)
    assertEquals(listOf(CastMediaControlIntent.categoryForCast(CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID)), pedido.selector.controlCategories)
  }

  @Test fun activarDosVecesNoSumaOtroOyenteYApagarTerminaLaBusqueda() {
    val p = proveedor()
    activa(true)
    val veces = p.veces
    activa(true)
    assertEquals(veces, p.veces)
    activa(false)
    assertNull(p.peticion)
  }

  @Test fun sinCastContextNoPasaNada() {
    js
    shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData!!
      .remove(CastContext.OPTIONS_PROVIDER_CLASS_NAME_KEY)
    val p = proveedor()
    activa(true)
    assertEquals("CastRutas.activa -> null", lineas.last())
    assertNull(p.peticion)
  }
}
