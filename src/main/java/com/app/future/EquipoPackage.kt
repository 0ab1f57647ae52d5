/*
 * Registers EquipoModule with React Native: the info provider advertises it under
 * EquipoModule.NAME, and getModule builds it only when asked for that exact name.
 */
package com.app.future

import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider

class EquipoPackage : BaseReactPackage() {

    /**
     * Each matching request creates a new EquipoModule bound to the given context; any other name
     * returns null.
     */
    override fun getModule(name: String, ctx: ReactApplicationContext): NativeModule? =
        if (name == EquipoModule.NAME) EquipoModule(ctx) else null

    override fun getReactModuleInfoProvider() = ReactModuleInfoProvider {
        mapOf(
            EquipoModule.NAME to ReactModuleInfo(
                EquipoModule.NAME,
                EquipoModule::class.java.name,
                false, false, false, false
            )
        )
    }
}
