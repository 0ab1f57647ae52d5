/*
 * Registers ActualizadorModule with React Native. getModule creates a new instance only when asked
 * for ActualizadorModule.NAME and returns null for any other name. The info provider lists that
 * one module by its name and class name, with all four boolean flags false.
 */
package com.app.future

import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider

class ActualizadorPackage : BaseReactPackage() {
  override fun getModule(name: String, ctx: ReactApplicationContext): NativeModule? =
    if (name == ActualizadorModule.NAME) ActualizadorModule(ctx) else null

  override fun getReactModuleInfoProvider() = ReactModuleInfoProvider {
    mapOf(
      ActualizadorModule.NAME to ReactModuleInfo(
        ActualizadorModule.NAME, ActualizadorModule::class.java.name,
        false, false, false, false
      )
    )
  }
}
