package com.jaltelix.app

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.ViewGroup
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint.fabricEnabled
import com.facebook.react.defaults.DefaultReactActivityDelegate
import expo.modules.ReactActivityDelegateWrapper

class MainActivity : ReactActivity() {
  private var startupOverlay: StartupOverlayView? = null
  private val startupHandler = Handler(Looper.getMainLooper())
  /**
   * Hides the overlay after 12 s if JS never reports ready, so the app cannot stay covered.
   */
  private val startupWatchdog = Runnable {
    Log.w(STARTUP_TAG, "watchdog_timeout")
    hideStartupOverlayInternal("watchdog_timeout")
  }

  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  override fun getMainComponentName(): String = "main"

  /**
   * Returns the instance of the [ReactActivityDelegate]. We use [DefaultReactActivityDelegate]
   * which allows you to enable New Architecture with a single boolean flags [fabricEnabled]
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate =
      ReactActivityDelegateWrapper(
          this, true, object : DefaultReactActivityDelegate(
              this, mainComponentName, fabricEnabled) {})

  override fun invokeDefaultOnBackPressed() {
    // On API 30 and lower, back sends the task to the background instead of finishing the root
    // activity; it falls back to the default when the task is not moved.
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
      if (!moveTaskToBack(false)) {
        super.invokeDefaultOnBackPressed()
      }
      return
    }

    super.invokeDefaultOnBackPressed()
  }

  /**
   * Hides the startup animation overlay once the JS layer signals that the app is ready.
   */
  fun hideStartupOverlay() {
    hideStartupOverlayInternal("js_ready")
  }

  private fun hideStartupOverlayInternal(reason: String) {
    // All overlay state is read and written on the UI thread only.
    runOnUiThread {
      // Removed first so the watchdog cannot trigger a second hide after JS has reported ready.
      startupHandler.removeCallbacks(startupWatchdog)
      val overlay = startupOverlay ?: return@runOnUiThread
      // An overlay whose fade has already finished is left alone.
      if (overlay.alpha == 0f) return@runOnUiThread
      overlay.stopAnimation()
      Log.i(STARTUP_TAG, "hide reason=$reason")
      overlay.animate()
          .alpha(0f)
          .setDuration(180L)
          .setListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
              (overlay.parent as? ViewGroup)?.removeView(overlay)
              // Clears the field only if it still refers to the overlay that just faded.
              if (startupOverlay === overlay) {
                startupOverlay = null
              }
            }
          })
          .start()
    }
  }

  private fun showStartupOverlay() {
    // Posted so the content view exists; the activity may have started finishing before the post
    // runs, hence the recheck.
    window.decorView.post {
      if (startupOverlay != null || isFinishing || isDestroyed) {
        return@post
      }

      val root = findViewById<ViewGroup>(android.R.id.content) ?: return@post
      StartupOverlayView(this).also {
        root.addView(it)
        startupOverlay = it
        it.startAnimation()
      }
      startupHandler.postDelayed(startupWatchdog, STARTUP_WATCHDOG_MS)
      Log.i(STARTUP_TAG, "shown")
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    // Set the theme to AppTheme before super.onCreate.
    setTheme(R.style.AppTheme)
    // Saved instance state is deliberately not restored.
    super.onCreate(null)
    // Show the startup overlay on top of the content view.
    showStartupOverlay()
  }

  override fun onDestroy() {
    // Stops the pending watchdog and the animation so neither runs against a destroyed activity.
    startupHandler.removeCallbacks(startupWatchdog)
    startupOverlay?.stopAnimation()
    startupOverlay = null
    super.onDestroy()
  }

  companion object {
    private const val STARTUP_TAG = "StartupOverlay"
    private const val STARTUP_WATCHDOG_MS = 12_000L
  }
}
