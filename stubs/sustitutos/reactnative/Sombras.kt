// SUSTITUTO del núcleo nativo de React Native (JNI, banderas en C++, Hermes, Fabric), que en esta
// JVM no puede correr. Son sombras de Robolectric para las clases Java reales de react-android:
// mapas y listas como JavaOnlyMap / JavaOnlyArray, bibliotecas nativas que no cargan nada, banderas
// con sus valores por defecto de Kotlin, getDefaultReactHost que responde el anfitrión sustituto, y
// Fresco en sus caminos de Java (sin su biblioteca nativa).
package sustitutos.reactnative

import android.content.Context
import android.graphics.Bitmap
import com.facebook.imagepipeline.core.ImagePipelineExperiments
import com.facebook.imagepipeline.core.NativeCodeSetup
import com.facebook.imagepipeline.memory.BitmapPoolType
import com.facebook.imagepipeline.memory.PoolConfig
import com.facebook.imagepipeline.nativecode.NativeBlurFilter
import com.facebook.imagepipeline.platform.PlatformDecoderOptions
import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.defaults.DefaultReactHost
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlags
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsLocalAccessor
import com.facebook.react.runtime.BindingsInstaller
import com.facebook.react.runtime.JSRuntimeFactory
import com.facebook.react.runtime.cxxreactpackage.CxxReactPackage
import com.facebook.soloader.ExternalSoMapping
import com.facebook.soloader.SoLoader
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(Arguments::class)
class SombraArguments {
  companion object {
    @JvmStatic @Implementation fun createMap(): WritableMap = JavaOnlyMap()
    @JvmStatic @Implementation fun createArray(): WritableArray = JavaOnlyArray()
  }
}

@Implements(SoLoader::class)
class SombraSoLoader {
  companion object {
    @JvmStatic @Implementation fun init(context: Context, mapping: ExternalSoMapping?) {
      // Las banderas de React Native se leen de sus valores de Kotlin, no de C++.
      ReactNativeFeatureFlags::class.java.getMethod("setAccessorProvider\$ReactAndroid_release", Function0::class.java)
        .invoke(ReactNativeFeatureFlags, { ReactNativeFeatureFlagsLocalAccessor() })
      ReactNativeFeatureFlags.dangerouslyReset()
    }
    @JvmStatic @Implementation fun loadLibrary(nombre: String): Boolean = true
  }
}

/**
 * Fresco tampoco tiene su código nativo: usa sus caminos en Java (transcodificar, decodificar, copiar).
 * Fresco.initialize vuelve a poner la bandera a true, así que se responde aquí y no al iniciar.
 */
@Implements(NativeCodeSetup::class)
class SombraNativeCodeSetup {
  companion object {
    @JvmStatic @Implementation fun getUseNativeCode(): Boolean = false
  }
}

/** El desenfoque de IterativeBoxBlurPostProcessor, en Java y sobre el mismo bitmap. */
@Implements(NativeBlurFilter::class)
class SombraNativeBlurFilter {
  companion object {
    // Sin cargar la biblioteca nativa.
    @JvmStatic @Implementation fun __staticInitializer__() {}
    @JvmStatic @Implementation fun iterativeBoxBlur(bitmap: Bitmap, iteraciones: Int, radio: Int) {
      val w = bitmap.width; val h = bitmap.height
      val px = IntArray(w * h)
      bitmap.getPixels(px, 0, w, 0, 0, w, h)
      repeat(iteraciones) { caja(px, w, h, radio, 1, w); caja(px, h, w, radio, w, 1) }
      bitmap.setPixels(px, 0, w, 0, 0, w, h)
    }

    // Una pasada por filas (paso 1) o por columnas (paso w): cada píxel es la media de los 2r+1 de su
    // línea alrededor de él, con los bordes repetidos.
    private fun caja(px: IntArray, largo: Int, lineas: Int, r: Int, paso: Int, salto: Int) {
      val linea = IntArray(largo)
      for (l in 0 until lineas) {
        for (i in 0 until largo) linea[i] = px[l * salto + i * paso]
        for (i in 0 until largo) {
          val suma = IntArray(4)
          for (k in -r..r) {
            val c = linea[(i + k).coerceIn(0, largo - 1)]
            for (canal in 0 until 4) suma[canal] += (c ushr (canal * 8)) and 0xff
          }
          px[l * salto + i * paso] = (0 until 4).fold(0) { v, canal -> v or (suma[canal] / (2 * r + 1) shl (canal * 8)) }
        }
      }
    }
  }
}

/**
 * Sin la biblioteca nativa de Fresco, su memoria es la de Java (MemoryChunkType.BUFFER_MEMORY). El
 * BitmapFactory de Robolectric no decodifica dentro de inBitmap (da otro bitmap), así que el
 * decodificador no pide su bitmap a la reserva (que es la reserva sin caché de Fresco, abajo).
 */
@Implements(ImagePipelineExperiments::class)
class SombraExperimentosFresco {
  @Implementation fun getMemoryType(): Long = 1L
  @Implementation fun getPlatformDecoderOptions() = PlatformDecoderOptions(avoidPoolGet = true)
}

@Implements(PoolConfig::class)
class SombraReservaFresco {
  @Implementation fun getBitmapPoolType(): String = BitmapPoolType.DUMMY
}

@Implements(DefaultReactHost::class)
class SombraDefaultReactHost {
  companion object {
    @JvmStatic @Implementation
    fun getDefaultReactHost(
      context: Context,
      packageList: List<ReactPackage>,
      jsMainModulePath: String,
      jsBundleAssetPath: String,
      jsBundleFilePath: String?,
      jsRuntimeFactory: JSRuntimeFactory?,
      useDevSupport: Boolean,
      cxxReactPackageProviders: List<(ReactContext) -> CxxReactPackage>,
      exceptionHandler: (Exception) -> Unit,
      bindingsInstaller: BindingsInstaller?,
    ): ReactHost = AnfitrionSustituto(context, packageList, exceptionHandler)
  }
}
