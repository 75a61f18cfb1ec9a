package com.jaltelix.app

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

/**
 * The app's own native modules, which JS reaches as `SearchKeepAlive` and `StartupOverlay`.
 */
class AppPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
      listOf(SearchKeepAliveModule(reactContext), StartupOverlayModule(reactContext))
}
