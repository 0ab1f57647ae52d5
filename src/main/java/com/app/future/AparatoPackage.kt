/*
 * Registers AparatoModule with React Native. getModule builds a new AparatoModule for the name
 * "Aparato" and returns null for any other name, and the info provider describes that single
 * module with all four flags false.
 */
package com.app.future

import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider

class AparatoPackage : BaseReactPackage() {
  override fun getModule(name: String, ctx: ReactApplicationContext): NativeModule? =
    if (name == AparatoModule.NAME) AparatoModule(ctx) else null

  override fun getReactModuleInfoProvider() = ReactModuleInfoProvider {
    mapOf(
      AparatoModule.NAME to ReactModuleInfo(
        AparatoModule.NAME, AparatoModule::class.java.name, false, false, false, false
      )
    )
  }
}
