/*
 * Registers DescargasModule with React Native, advertising it under its NAME and building a new
 * instance only when that same name is requested.
 */
package com.app.future

import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider

/**
 * Registra el módulo nativo [DescargasModule] en React Native.
 */
class DescargasPackage : BaseReactPackage() {

    /**
     * Returns null for any other name; each matching call constructs a fresh module.
     */
    override fun getModule(name: String, ctx: ReactApplicationContext): NativeModule? =
        if (name == DescargasModule.NAME) DescargasModule(ctx) else null

    override fun getReactModuleInfoProvider(): ReactModuleInfoProvider =
        ReactModuleInfoProvider {
            // The key and the entry's name must equal the name getModule checks, so the listed
            // module can be built.
            mapOf(
                DescargasModule.NAME to ReactModuleInfo(
                    DescargasModule.NAME,
                    DescargasModule::class.java.name,
                    false, // canOverrideExistingModule
                    false, // needsEagerInit
                    false, // isCxxModule
                    false  // isTurboModule
                )
            )
        }
}
