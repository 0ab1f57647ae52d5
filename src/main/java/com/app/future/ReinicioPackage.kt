/*
 * Registers ReinicioModule with React Native. getModule builds the module only when asked for its
 * name. The info provider declares it under that same name as a lazily created, non-Turbo, non-C++
 * module that does not override another.
 */
package com.app.future

import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider

class ReinicioPackage : BaseReactPackage() {

    /**
     * Any other name returns null, so this package serves only this one module. A fresh instance
     * is built on each call.
     */
    override fun getModule(name: String, ctx: ReactApplicationContext): NativeModule? =
        if (name == ReinicioModule.NAME) ReinicioModule(ctx) else null

    /**
     * The map key and the ReactModuleInfo name both use NAME and must stay equal to what getModule
     * matches.
     */
    override fun getReactModuleInfoProvider() = ReactModuleInfoProvider {
        mapOf(
            ReinicioModule.NAME to ReactModuleInfo(
                ReinicioModule.NAME,                // name
                ReinicioModule::class.java.name,    // className
                false,                              // canOverrideExistingModule
                false,                              // needsEagerInit
                false,                              // isCxxModule
                false                               // isTurboModule
            )
        )
    }
}
