// SUSTITUTO del aparato Android: Robolectric hace de anfitrión. Crea MainApplication desde su
// manifiesto, lanza MainActivity con su intent de inicio y juega el lado JS desde la entrada
// estándar (LadoJs). Con -Daparato=tele el aparato es un televisor.
package sustitutos.reactnative

import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import androidx.test.platform.app.InstrumentationRegistry
import com.app.future.MainActivity
import com.facebook.react.ReactApplication
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

object Inicio {
  /** Lanza MainActivity como el lanzador y la deja visible; da el lado JS enganchado al anfitrión. */
  fun lanza(): Pair<ActivityController<MainActivity>, LadoJs> {
    val app = RuntimeEnvironment.getApplication()
    val pm = shadowOf(app.packageManager)
    val tele = System.getProperty("aparato") == "tele"
    pm.setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, !tele)
    pm.setSystemFeature(PackageManager.FEATURE_LEANBACK, tele)
    if (tele) {
      RuntimeEnvironment.setQualifiers("+w960dp-h540dp-land-television")
      shadowOf(app.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager).currentModeType = Configuration.UI_MODE_TYPE_TELEVISION
      // Un televisor no tiene modo táctil: la primera flecha ya mueve el foco.
      InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
    }
    val intento = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    val ctrl = Robolectric.buildActivity(MainActivity::class.java, intento).setup()
    ShadowLooper.idleMainLooper()
    val anfitrion = (app as ReactApplication).reactHost as AnfitrionSustituto
    val js = LadoJs(anfitrion) { ctrl.get() }
    js.enfoca()
    return ctrl to js
  }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Arranque {
  @Test fun juega() {
    val (_, js) = Inicio.lanza()
    System.`in`.bufferedReader().forEachLine { js.linea(it) }
    js.termina()
  }

  companion object {
    @JvmStatic fun main(args: Array<String>) {
      val r = JUnitCore().run(Arranque::class.java)
      r.failures.forEach { System.err.println(it.trace) }
      System.out.flush()
      exitProcess(if (r.wasSuccessful()) 0 else 1)
    }
  }
}
