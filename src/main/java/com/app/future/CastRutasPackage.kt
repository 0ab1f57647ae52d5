/*
 * Registers CastRutasModule with React Native, supplying that one native module and no view
 * managers.
 */
package com.app.future

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

// Paquete de React que registra CastRutasModule.
class CastRutasPackage : ReactPackage {
    /**
     * A new CastRutasModule is built for each context passed in.
     */
    override fun createNativeModules(ctx: ReactApplicationContext): List<NativeModule> =
        listOf(CastRutasModule(ctx))

    override fun createViewManagers(ctx: ReactApplicationContext): List<ViewManager<*, *>> =
        emptyList()
}
