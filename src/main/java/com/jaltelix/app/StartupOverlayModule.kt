/*
 * Gives JavaScript a "StartupOverlay" module whose hide call resolves true after asking
 * MainActivity to hide its overlay. It resolves false when the current activity is missing or is
 * another type.
 */
package com.jaltelix.app

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class StartupOverlayModule(private val reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
  override fun getName(): String = "StartupOverlay"

  @ReactMethod
  fun hide(promise: Promise) {
    val activity = reactContext.currentActivity
    if (activity !is MainActivity) {
      promise.resolve(false)
      return
    }

    activity.hideStartupOverlay()
    promise.resolve(true)
  }
}
