/*
 * Gives JS, as the module SearchKeepAlive, calls that start and stop a foreground keep-alive
 * service and hand a search off to a headless JS service. JS numbers arrive as Double and are
 * truncated to Int tokens, for example 7.9 becomes 7. A process-wide latest token in the companion
 * is recorded by start and handoff. stop claims it once, so only a stop matching the latest start
 * reaches the keep-alive service. stop always forwards a stop to the headless service, which
 * applies its own token check.
 */
package com.jaltelix.app

import android.content.Intent
import android.os.Build
import android.util.Log
import com.facebook.react.HeadlessJsTaskService
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class SearchKeepAliveModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {
  override fun getName(): String = "SearchKeepAlive"

  @ReactMethod
  fun start(title: String, text: String, token: Double, promise: Promise) {
    val keepAliveToken = token.toInt()
    try {
      // The token is recorded before the service starts, and the catch below rolls it back through
      // claimKeepAliveStop.
      markKeepAliveStart(keepAliveToken)
      Log.i(TAG, "start keepalive token=$keepAliveToken")
      val intent = Intent(reactContext, SearchKeepAliveService::class.java).apply {
        action = SearchKeepAliveService.ACTION_START
        putExtra(SearchKeepAliveService.EXTRA_TITLE, title)
        putExtra(SearchKeepAliveService.EXTRA_TEXT, text)
        putExtra(SearchKeepAliveService.EXTRA_TOKEN, keepAliveToken)
      }

      // From Android 8, the service is started as a foreground service and must then call
      // startForeground itself.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        reactContext.startForegroundService(intent)
      } else {
        reactContext.startService(intent)
      }

      promise.resolve(true)
    } catch (error: Exception) {
      // This clears the latest token only if it still equals this token and is positive.
      claimKeepAliveStop(keepAliveToken)
      promise.reject("E_KEEPALIVE_START", error)
    }
  }

  @ReactMethod
  fun handoff(query: String, token: Double, searchId: String, promise: Promise) {
    val keepAliveToken = token.toInt()
    try {
      markKeepAliveStart(keepAliveToken)
      Log.i(TAG, "handoff background search query=$query token=$keepAliveToken")
      val keepAliveIntent =
          Intent(reactContext, SearchKeepAliveService::class.java).apply {
            action = SearchKeepAliveService.ACTION_START
            putExtra(SearchKeepAliveService.EXTRA_TITLE, "Search in progress")
            // The query appears verbatim in the keep-alive notification text.
            putExtra(SearchKeepAliveService.EXTRA_TEXT, "Finishing \"$query\" in background")
            putExtra(SearchKeepAliveService.EXTRA_TOKEN, keepAliveToken)
          }

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        reactContext.startForegroundService(keepAliveIntent)
      } else {
        reactContext.startService(keepAliveIntent)
      }

      // Takes the headless service's wake lock before starting it, keeping the CPU awake until the
      // JS task runs.
      HeadlessJsTaskService.acquireWakeLockNow(reactContext)

      val headlessIntent =
          Intent(reactContext, SearchHeadlessService::class.java).apply {
            putExtra(SearchHeadlessService.EXTRA_QUERY, query)
            putExtra(SearchHeadlessService.EXTRA_TOKEN, keepAliveToken)
            putExtra(SearchHeadlessService.EXTRA_SEARCH_ID, searchId)
          }

      // Start the headless JS task that finishes the search in the background.
      reactContext.startService(headlessIntent)
      promise.resolve(true)
    } catch (error: Exception) {
      promise.reject("E_KEEPALIVE_HANDOFF", error)
    }
  }

  @ReactMethod
  fun stop(token: Double, promise: Promise) {
    try {
      val keepAliveToken = token.toInt()
      Log.i(TAG, "stop keepalive token=$keepAliveToken")
      val headlessIntent =
          Intent(reactContext, SearchHeadlessService::class.java).apply {
            action = SearchHeadlessService.ACTION_STOP
            putExtra(SearchHeadlessService.EXTRA_TOKEN, keepAliveToken)
          }

      // A failed headless stop is only logged, so the keep-alive stop below still goes ahead.
      try {
        reactContext.startService(headlessIntent)
      } catch (error: Exception) {
        Log.w(TAG, "headless stop failed token=$keepAliveToken", error)
      }

      // Example: after start(5), stop(5) claims the token and resets it to 0. A repeated stop(5),
      // a stop(4) or any token of 0 or less resolves true without sending a stop.
      if (!claimKeepAliveStop(keepAliveToken)) {
        Log.i(TAG, "ignore duplicate/stale keepalive stop token=$keepAliveToken")
        promise.resolve(true)
        return
      }

      val intent = Intent(reactContext, SearchKeepAliveService::class.java).apply {
        action = SearchKeepAliveService.ACTION_STOP
        putExtra(SearchKeepAliveService.EXTRA_TOKEN, keepAliveToken)
      }

      reactContext.startService(intent)
      promise.resolve(true)
    } catch (error: Exception) {
      promise.reject("E_KEEPALIVE_STOP", error)
    }
  }

  companion object {
    private const val TAG = "SearchKeepAlive"
    /**
     * Shared by every module instance in the process. Writes go through the synchronized helpers,
     * so the compare and reset in claimKeepAliveStop happen as one step.
     */
    @Volatile private var latestKeepAliveToken: Int = 0

    @Synchronized
    private fun markKeepAliveStart(token: Int) {
      latestKeepAliveToken = token
    }

    @Synchronized
    private fun claimKeepAliveStop(token: Int): Boolean {
      // Tokened stops are accepted only once; later duplicates no-op.
      if (token <= 0 || latestKeepAliveToken != token) {
        return false
      }

      latestKeepAliveToken = 0
      return true
    }
  }
}
