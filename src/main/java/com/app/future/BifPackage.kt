/*
 * Registers BifModule with React Native: the info provider advertises it under its NAME, and
 * getModule builds it on request.
 */
package com.app.future

import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider

// Paquete de React que registra el modulo BifModule.
class BifPackage : BaseReactPackage() {
    /**
     * Any other name returns null; each matching request builds a new BifModule.
     */
    override fun getModule(name: String, ctx: ReactApplicationContext): NativeModule? =
        if (name == BifModule.NAME) BifModule(ctx) else null

    override fun getReactModuleInfoProvider() = ReactModuleInfoProvider {
        // The four flags are positional, so their order must match the ReactModuleInfo
        // constructor.
        mapOf(
            BifModule.NAME to ReactModuleInfo(
                BifModule.NAME,
                BifModule::class.java.name,
                false, false, false, false,
            ),
        )
    }
}
