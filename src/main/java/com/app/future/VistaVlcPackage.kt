/*
 * Registers VistaVlcManager with React Native; the package adds no native modules, only this one
 * view manager.
 */
package com.app.future

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class VistaVlcPackage : ReactPackage {
    override fun createNativeModules(ctx: ReactApplicationContext): MutableList<NativeModule> = mutableListOf()
    override fun createViewManagers(ctx: ReactApplicationContext): MutableList<ViewManager<*, *>> =
        mutableListOf(VistaVlcManager())
}
