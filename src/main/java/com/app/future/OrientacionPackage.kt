package com.app.future

import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider

class OrientacionPackage : BaseReactPackage() {
    /**
     * Any other name gets null, so this package only ever supplies Orientacion.
     */
    override fun getModule(name: String, ctx: ReactApplicationContext): NativeModule? =
        if (name == OrientacionModule.NAME) OrientacionModule(ctx) else null

    override fun getReactModuleInfoProvider(): ReactModuleInfoProvider =
        ReactModuleInfoProvider {
            // The name in this map must match getModule and NAME, or JS cannot find the module.
            mapOf(
                OrientacionModule.NAME to ReactModuleInfo(
                    OrientacionModule.NAME, OrientacionModule::class.java.name,
                    false, false, false, false,
                ),
            )
        }
}
