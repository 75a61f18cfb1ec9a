/*
 * Runs the headless JS task SearchHeadlessTask for a search query passed in intent extras, and
 * handles a stop action. activeToken holds the token of the latest start intent. A stop whose
 * nonzero token differs from it is ignored, so a late stop from an earlier search cannot end a
 * newer one. getTaskConfig passes the query, token and searchId to JS, and starts no task when the
 * query is empty.
 */
package com.jaltelix.app

import android.content.Intent
import android.os.Bundle
import android.util.Log
import com.facebook.react.HeadlessJsTaskService
import com.facebook.react.bridge.Arguments
import com.facebook.react.jstasks.HeadlessJsTaskConfig

class SearchHeadlessService : HeadlessJsTaskService() {
  private var activeToken: Int = 0

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    if (intent?.action == ACTION_STOP) {
      val stopToken = intent.getIntExtra(EXTRA_TOKEN, 0)
      // A zero token on either side counts as untokened and always stops. Example: with active 5,
      // stop 4 is ignored, while stop 5 or stop 0 ends the service.
      if (stopToken != 0 && activeToken != 0 && stopToken != activeToken) {
        Log.i(
            TAG,
            "ignore stale stop token=$stopToken active=$activeToken")
        return START_NOT_STICKY
      }

      Log.i(TAG, "stop requested token=$stopToken active=$activeToken")
      activeToken = 0
      stopSelf()
      return START_NOT_STICKY
    }

    // Every non-stop intent overwrites the token, with 0 when the extra is absent.
    activeToken = intent?.getIntExtra(EXTRA_TOKEN, 0) ?: 0
    val query = intent?.getStringExtra(EXTRA_QUERY)?.trim().orEmpty()
    Log.i(TAG, "onStartCommand query=$query token=$activeToken")
    return super.onStartCommand(intent, flags, startId)
  }

  override fun getTaskConfig(intent: Intent?): HeadlessJsTaskConfig? {
    val query = intent?.getStringExtra(EXTRA_QUERY)?.trim().orEmpty()
    if (query.isEmpty()) {
      // A null config means the base service starts no JS task for this intent.
      return null
    }

    val token = intent?.getIntExtra(EXTRA_TOKEN, 0) ?: 0
    val searchId = intent?.getStringExtra(EXTRA_SEARCH_ID).orEmpty()
    Log.i(TAG, "getTaskConfig query=$query token=$token")
    val data =
        Bundle().apply {
          putString(EXTRA_QUERY, query)
          putInt(EXTRA_TOKEN, token)
          putString(EXTRA_SEARCH_ID, searchId)
        }

    // A 30-minute timeout; true lets the task run while the app is in the foreground.
    return HeadlessJsTaskConfig(
        TASK_NAME,
        Arguments.fromBundle(data),
        30 * 60 * 1000L,
        true)
  }

  override fun onDestroy() {
    // Clears the token so a later instance starts with no active search.
    activeToken = 0
    super.onDestroy()
  }

  companion object {
    private const val TAG = "SearchHeadlessService"
    const val EXTRA_QUERY = "query"
    const val EXTRA_TOKEN = "token"
    const val EXTRA_SEARCH_ID = "searchId"
    const val TASK_NAME = "SearchHeadlessTask"
    const val ACTION_STOP = "com.jaltelix.app.SEARCH_HEADLESS_STOP"
  }
}
