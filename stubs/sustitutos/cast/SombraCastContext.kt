// SUSTITUTO de Google Play services para Cast, que no corre aquí: getSharedInstance da un
// CastContext cuyo selector combinado sale del OptionsProvider que la app nombra en su manifiesto.
package sustitutos.cast

import android.content.Context
import android.content.pm.PackageManager
import androidx.mediarouter.media.MediaRouteSelector
import com.google.android.gms.cast.CastMediaControlIntent
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastOptions
import com.google.android.gms.cast.framework.OptionsProvider
import com.google.android.gms.cast.internal.zzn
import com.google.android.gms.internal.cast.zzbf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow

@Implements(CastContext::class)
class SombraCastContext {
  private var selector: MediaRouteSelector? = null

  @Implementation protected fun __constructor__(context: Context, options: CastOptions, providers: List<*>?, a: zzbf?, b: zzn?) {}
  @Implementation fun getMergedSelector(): MediaRouteSelector? = selector

  companion object {
    @JvmStatic @Implementation
    fun getSharedInstance(context: Context): CastContext {
      val app = context.applicationContext
      val nombre = app.packageManager.getApplicationInfo(app.packageName, PackageManager.GET_META_DATA)
        .metaData?.getString(CastContext.OPTIONS_PROVIDER_CLASS_NAME_KEY)
        ?: throw IllegalStateException("La app no nombra un OptionsProvider")
      val opciones = (Class.forName(nombre).getDeclaredConstructor().newInstance() as OptionsProvider).getCastOptions(app)
      // In this stub every getSharedInstance call builds a new CastContext, unlike Play services,
      // whose getSharedInstance keeps and returns one shared instance.
      val c = CastContext::class.java.declaredConstructors.first { it.parameterCount == 5 }.apply { isAccessible = true }
      val ctx = c.newInstance(app, opciones, null, null, null) as CastContext
      Shadow.extract<SombraCastContext>(ctx).selector = MediaRouteSelector.Builder()
        .addControlCategory(CastMediaControlIntent.categoryForCast(opciones.receiverApplicationId)).build()
      return ctx
    }
  }
}
