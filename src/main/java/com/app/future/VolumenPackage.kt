package com.app.future

import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider

class VolumenPackage : BaseReactPackage() {
  /**
   * Unknown names get null.
   */
  override fun getModule(name: String, ctx: ReactApplicationContext): NativeModule? =
    if (name == VolumenModule.NAME) VolumenModule(ctx) else null
  override fun getReactModuleInfoProvider(): ReactModuleInfoProvider =
    ReactModuleInfoProvider {
      // NAME here must equal the name getModule checks, or the listed module is never
      // created.
      mapOf(VolumenModule.NAME to ReactModuleInfo(VolumenModule.NAME, VolumenModule::class.java.name, false, false, false, false))
    }
}
