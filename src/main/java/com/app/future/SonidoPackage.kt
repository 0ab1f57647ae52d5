/*
 * Registers SonidoModule with React Native. getModule creates it only for its own name. The info
 * provider lists it under that name as lazily created and not a Turbo or C++ module.
 */
package com.app.future

import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider

class SonidoPackage : BaseReactPackage() {

    /**
     * Returning null for other names leaves them to other packages. Each matching call builds a
     * new SonidoModule.
     */
    override fun getModule(name: String, ctx: ReactApplicationContext): NativeModule? =
        if (name == SonidoModule.NAME) SonidoModule(ctx) else null

    /**
     * Keep the key, the name and the class name in step with SonidoModule, or the declared module
     * will not resolve.
     */
    override fun getReactModuleInfoProvider() = ReactModuleInfoProvider {
        mapOf(
            SonidoModule.NAME to ReactModuleInfo(
                SonidoModule.NAME,                // name
                SonidoModule::class.java.name,    // className
                false,                            // canOverrideExistingModule
                false,                            // needsEagerInit
                false,                            // isCxxModule
                false                             // isTurboModule
            )
        )
    }
}
