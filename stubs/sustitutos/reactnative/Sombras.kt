// SUSTITUTO del núcleo nativo de React Native (JNI, banderas en C++, Hermes, Fabric), que en esta
// JVM no puede correr. Son sombras de Robolectric para las clases Java reales de react-android:
// mapas y listas como JavaOnlyMap / JavaOnlyArray, bibliotecas nativas que no cargan nada, banderas
// con sus valores por defecto de Kotlin, y getDefaultReactHost que responde el anfitrión sustituto.
package sustitutos.reactnative

import android.content.Context
import com.facebook.imagepipeline.core.ImagePipelineExperiments
import com.facebook.imagepipeline.core.NativeCodeSetup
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
      // Fresco tampoco tiene su código nativo: usa sus caminos en Java.
      NativeCodeSetup.setUseNativeCode(false)
    }
    @JvmStatic @Implementation fun loadLibrary(nombre: String): Boolean = true
  }
}

/** Sin la biblioteca nativa de Fresco, su memoria es la de Java (MemoryChunkType.BUFFER_MEMORY). */
@Implements(ImagePipelineExperiments::class)
class SombraExperimentosFresco {
  @Implementation fun getMemoryType(): Long = 1L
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
