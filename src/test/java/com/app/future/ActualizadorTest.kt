package com.app.future

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.provider.Settings
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ActualizadorTest {
  private val lineas = mutableListOf<String>()
  private val js by lazy { Prueba.lanza(lineas) }
  private val app get() = RuntimeEnvironment.getApplication()
  private val srv = ServidorPrueba(apk("com.app.future"))

  @After fun cierra() = srv.close()

  /** Un APK hecho con aapt: un manifiesto de ese paquete, versión 128 / 1.1.27. */
  private fun apk(paquete: String): ByteArray {
    val dir = kotlin.io.path.createTempDirectory("apk").toFile()
    File(dir, "AndroidManifest.xml").writeText("""<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="$paquete" android:versionCode="128" android:versionName="1.1.27"><application/></manifest>""")
    val p = ProcessBuilder("aapt", "package", "-f", "-M", "$dir/AndroidManifest.xml", "-I",
      "/usr/share/android-framework-res/framework-res.apk", "-F", "$dir/x.apk").inheritIO().start()
    assertEquals(0, p.waitFor())
    return File(dir, "x.apk").readBytes().also { dir.deleteRecursively() }
  }

  private fun pide(orden: String) = Prueba.pide(js, lineas, orden)

  private val bajado get() = File(app.cacheDir, "actualizacion.apk")

  @Test fun bajaElApkConProgresoYLeeSuVersion() {
    val r = pide("""{"llamar":"Actualizador.descargar","args":["${srv.url}"]}""")
    assertEquals("Actualizador.descargar -> \"${bajado.absolutePath.replace("/", "\\/")}\"", r.last())
    val n = srv.cuerpo.size
    assertTrue(r.toString(), r.any { it.startsWith("evento ActualizadorProgreso") && "\"pct\":100" in it && "\"bytes\":$n" in it && "\"total\":$n" in it })
    assertEquals(listOf("Actualizador.versionDeApk -> \"1.1.27\""), pide("""{"llamar":"Actualizador.versionDeApk","args":["${bajado.absolutePath}"]}"""))
    val otro = File(app.cacheDir, "nota.txt").apply { writeText("no es un apk") }
    assertEquals(listOf("Actualizador.versionDeApk -> \"\""), pide("""{"llamar":"Actualizador.versionDeApk","args":["${otro.absolutePath}"]}"""))
  }

  @Test fun unApkDeOtroPaqueteOUnCuerpoCortoSeBorranYSeRechazan() {
    srv.cuerpo = apk("com.otra.app")
    assertTrue(pide("""{"llamar":"Actualizador.descargar","args":["${srv.url}"]}""").last().startsWith("Actualizador.descargar !! descarga "))
    assertFalse(bajado.exists())
    srv.cuerpo = apk("com.app.future"); srv.cortaEn = 100
    assertTrue(pide("""{"llamar":"Actualizador.descargar","args":["${srv.url}"]}""").last().startsWith("Actualizador.descargar !! descarga "))
    assertFalse(bajado.exists())
    srv.estado = 404
    assertEquals("Actualizador.descargar !! http HTTP 404", pide("""{"llamar":"Actualizador.descargar","args":["${srv.url}"]}""").last())
  }

  @Test fun permisoYAjustesSonLosDelAparato() {
    assertEquals(listOf("Actualizador.puedeInstalar -> false"), pide("""{"llamar":"Actualizador.puedeInstalar","args":[]}"""))
    shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
    assertEquals(listOf("Actualizador.puedeInstalar -> true"), pide("""{"llamar":"Actualizador.puedeInstalar","args":[]}"""))
    pide("""{"llamar":"Actualizador.abrirAjustesInstalacion","args":[]}""")
    val abierta = shadowOf(app).nextStartedActivity
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, abierta.action)
    assertEquals("package:com.app.future", abierta.dataString)
  }

  @Test fun instalarPorSesionYElReceptorAvisaElExito() {
    pide("""{"llamar":"Actualizador.descargar","args":["${srv.url}"]}""")
    assertTrue("Actualizador.instalar -> true" in pide("""{"llamar":"Actualizador.instalar","args":["${bajado.absolutePath}"]}"""))
    // El aparato termina la sesión y da su resultado por el PendingIntent que dejó la app.
    val sesion = app.packageManager.packageInstaller.allSessions.single()
    val aviso = PendingIntent.getBroadcast(app, sesion.sessionId, Intent(app, InstalacionReceiver::class.java)
      .setAction(InstalacionReceiver.ACCION).setPackage(app.packageName), PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE)
    synchronized(lineas) { lineas.clear() }
    aviso.send(app, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS))
    ShadowLooper.idleMainLooper()
    assertTrue(lineas.toString(), "evento ActualizadorResultado {\"estado\":0,\"mensaje\":\"\"}" in lineas)
    val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    assertEquals("Toca para abrir", shadowOf(nm).allNotifications.single().extras.getString("android.text"))
    assertEquals("com.app.future", shadowOf(app).nextStartedActivity.component?.packageName)
    assertEquals("Actualizador.instalar !! instalar el paquete no esta", pide("""{"llamar":"Actualizador.instalar","args":["/no/esta.apk"]}""").last())
  }

  @Test fun elReceptorAbreLaConfirmacionOAvisaElFallo() {
    js
    val confirma = Intent("android.content.pm.action.CONFIRM_INSTALL")
    app.sendBroadcast(Intent(InstalacionReceiver.ACCION).setPackage(app.packageName)
      .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, confirma))
    ShadowLooper.idleMainLooper()
    assertEquals("android.content.pm.action.CONFIRM_INSTALL", shadowOf(app).nextStartedActivity.action)
    synchronized(lineas) { lineas.clear() }
    app.sendBroadcast(Intent(InstalacionReceiver.ACCION).setPackage(app.packageName)
      .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_CONFLICT).putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "conflicto"))
    ShadowLooper.idleMainLooper()
    assertEquals(listOf("evento ActualizadorResultado {\"estado\":${PackageInstaller.STATUS_FAILURE_CONFLICT},\"mensaje\":\"conflicto\"}"), lineas)
  }
}
