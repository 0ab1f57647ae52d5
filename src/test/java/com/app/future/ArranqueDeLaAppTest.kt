package com.app.future

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.RetryableMountingLayerException
import com.facebook.imagepipeline.core.ImagePipelineConfig
import com.facebook.react.shell.MainPackageConfig
import com.facebook.react.shell.MainReactPackage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.io.File

/** Lo que MainApplication hace por su cuenta: recuperar fallos de React, configurar imágenes, limpiar al arrancar. */
@RunWith(RobolectricTestRunner::class)
class ArranqueDeLaAppTest {
  private val lineas = mutableListOf<String>()
  private val app get() = RuntimeEnvironment.getApplication()
  private val host get() = (app as ReactApplication).reactHost as sustitutos.reactnative.AnfitrionSustituto

  /** Un fallo lanzado desde un marco de Fabric, como los del montaje. */
  private fun deFabric(e: Exception) = e.apply { stackTrace = arrayOf(StackTraceElement("com.facebook.react.fabric.mounting.MountingManager", "monta", "M.kt", 1)) }
  private fun falla(ctx: ReactContext, e: Exception) { ctx.handleException(e); ShadowLooper.idleMainLooper() }
  private fun creadas(): MutableList<Activity> = mutableListOf<Activity>().also { l ->
    app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
      override fun onActivityCreated(a: Activity, b: Bundle?) { l += a }
      override fun onActivityStarted(a: Activity) {}
      override fun onActivityResumed(a: Activity) {}
      override fun onActivityPaused(a: Activity) {}
      override fun onActivityStopped(a: Activity) {}
      override fun onActivitySaveInstanceState(a: Activity, b: Bundle) {}
      override fun onActivityDestroyed(a: Activity) {}
    })
  }

  @Test fun unFalloDeMontajeSeRecuperaCerrandoReactYRecreandoLaActividad() {
    Prueba.lanza(lineas)
    val ctx = host.contexto!!
    val nuevas = creadas()
    falla(ctx, deFabric(RetryableMountingLayerException("vista perdida")))
    assertTrue(ctx !== host.contexto)
    assertEquals(1, nuevas.filterIsInstance<MainActivity>().size)
  }

  @Test fun sinPadreSoloSeAnotaYElCuartoFalloEnUnMinutoSeRelanza() {
    Prueba.lanza(lineas)
    val ctx = host.contexto!!
    falla(ctx, deFabric(IllegalStateException("Unable to remove a view from parent")))
    assertSame(ctx, host.contexto)
    falla(ctx, deFabric(IllegalStateException("Unable to add a view")))
    falla(host.contexto!!, deFabric(IllegalStateException("Cannot remove child at index 3")))
    val cuarto = deFabric(IllegalStateException("Unable to find viewState for tag 5"))
    try { host.contexto!!.handleException(cuarto); fail("el cuarto fallo no se relanzó") } catch (e: IllegalStateException) { assertSame(cuarto, e) }
  }

  @Test fun unFalloQueNoEsDeFabricSeRelanzaEnElActo() {
    Prueba.lanza(lineas)
    val otro = IllegalStateException("Unable to add a view")
    try { host.contexto!!.handleException(otro); fail("no se relanzó") } catch (e: IllegalStateException) { assertSame(otro, e) }
  }

  /** La configuración de imágenes que MainApplication da a los paquetes (y así a Fresco) con esa memoria. */
  private fun configConMemoria(bytes: Long): ImagePipelineConfig {
    val am = app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    shadowOf(am).setMemoryInfo(ActivityManager.MemoryInfo().apply { totalMem = bytes })
    Prueba.lanza(lineas)
    val paquete = host.paquetes.first() as MainReactPackage
    return (MainReactPackage::class.java.getDeclaredField("config").run { isAccessible = true; get(paquete) } as MainPackageConfig).frescoConfig
  }

  @Test fun conPocaMemoriaLosBitmapsVanA16BitsYElCacheA40MiB() {
    val cfg = configConMemoria(1024L * 1024 * 1024)
    assertEquals(Bitmap.Config.RGB_565, cfg.bitmapConfig)
    assertEquals(40 * 1024 * 1024, cfg.bitmapMemoryCacheParamsSupplier.get().maxCacheSize)
  }

  @Test fun conMemoriaNormalLosBitmapsSonArgb8888ConElCacheDeFresco() {
    val cfg = configConMemoria(4L * 1024 * 1024 * 1024)
    assertEquals(Bitmap.Config.ARGB_8888, cfg.bitmapConfig)
    assertTrue(cfg.bitmapMemoryCacheParamsSupplier.get().maxCacheSize != 40 * 1024 * 1024)
  }

  /** Arranca la limpieza como en un proceso nuevo y espera a que pase sus pasos. */
  private fun limpia(hecho: () -> Boolean) {
    Limpieza::class.java.getDeclaredField("hecha").run { isAccessible = true; setBoolean(Limpieza, false) }
    Limpieza.alArrancar(app)
    repeat(250) { if (hecho()) return; Thread.sleep(20) }
  }

  private fun apk(version: Int, paquete: String = "com.app.future") = File(app.cacheDir, "actualizacion.apk").also {
    val dir = kotlin.io.path.createTempDirectory("apk").toFile()
    File(dir, "AndroidManifest.xml").writeText("""<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="$paquete" android:versionCode="$version"><application/></manifest>""")
    assertEquals(0, ProcessBuilder("aapt", "package", "-f", "-M", "$dir/AndroidManifest.xml", "-I",
      "/usr/share/android-framework-res/framework-res.apk", "-F", it.absolutePath).inheritIO().start().waitFor())
    dir.deleteRecursively()
  }

  @Test fun laLimpiezaGuardaUnApkMasNuevoQueLoInstaladoYBorraLosRestosDeBif() {
    val bif = File(app.cacheDir, "bif").apply { mkdirs() }
    val restos = listOf(File(bif, "k.3.part"), File(bif, "k.bif")).onEach { it.writeText("x") }
    val nuevo = apk(128)
    limpia { restos.none { it.exists() } }
    assertTrue(nuevo.exists())
    assertFalse(restos.any { it.exists() })
  }

  @Test fun laLimpiezaBorraUnApkQueNoEsMasNuevo() {
    val viejo = apk(127)
    limpia { !viejo.exists() }
    assertFalse(viejo.exists())
  }

  @Test fun laCarpetaDeDescargasSeBorraSoloEnElTelevisor() {
    val descargas = File(app.filesDir, "descargas/peli").apply { mkdirs() }
    val bif = File(app.cacheDir, "bif").apply { mkdirs() }
    val resto = File(bif, "x.part").apply { writeText("x") }
    limpia { !resto.exists() }
    assertTrue(descargas.exists())
    shadowOf(app.packageManager).setSystemFeature(android.content.pm.PackageManager.FEATURE_TOUCHSCREEN, false)
    limpia { !descargas.exists() }
    assertFalse(descargas.exists())
  }
}
