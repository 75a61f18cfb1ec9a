/*
 * Checks one by one the rules behind the keep-alive flow: which stop tokens reach which service,
 * that a refused foreground start rejects and drops its token, that each service ignores a stale
 * stop, that a blank query starts no headless task, that hide reports false without MainActivity
 * in front, and how back behaves on API 30 and lower. Module calls go through the shared
 * AppUnderTest context, while the two service tests build a service directly and feed it intents.
 * sentActions drains the intents queued on the application, so calling it between steps keeps each
 * check to that step's intents.
 */
package com.jaltelix.app

import android.app.ForegroundServiceStartNotAllowedException
import android.content.ContextWrapper
import android.content.Intent
import android.os.Build
import com.facebook.react.bridge.ReactApplicationContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/** The token, stop, hide and back rules that the app rests on. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
  private val app = AppUnderTest()
  private val keepAlive = app.module<SearchKeepAliveModule>("SearchKeepAlive")

  /** The actions of the intents that the app has sent to services since the last call. */
  private fun sentActions(): List<String?> =
      generateSequence { shadowOf(app.application).nextStartedService }.map { it.action }.toList()

  @Test
  fun onlyTheFirstStopForTheLatestPositiveTokenReachesTheKeepAliveService() {
    keepAlive.start("Searching", "text", 8.0, JsPromise())
    keepAlive.start("Searching", "text", 9.0, JsPromise())
    sentActions()
    // Trace: stop(8) sends only the headless stop, since 9 is the latest token. The first stop(9)
    // also sends the keep-alive stop, after the headless one. The second stop(9) finds the token
    // cleared and sends only the headless stop. Every call still resolves true.
    for (token in listOf(8.0, 9.0, 9.0)) {
      val promise = JsPromise()
      keepAlive.stop(token, promise)
      assertEquals(true, promise.value)
    }
    assertEquals(
        listOf(
            SearchHeadlessService.ACTION_STOP,
            SearchHeadlessService.ACTION_STOP,
            SearchKeepAliveService.ACTION_STOP,
            SearchHeadlessService.ACTION_STOP),
        sentActions())

    // Tokens of zero or below never produce the keep-alive stop, even when they match the token
    // that start was given.
    for (token in listOf(0.0, -3.0)) {
      keepAlive.start("Searching", "text", token, JsPromise())
      sentActions()
      keepAlive.stop(token, JsPromise())
      assertEquals(listOf(SearchHeadlessService.ACTION_STOP), sentActions())
    }
  }

  @Test
  fun aFailedStartRejectsAndClearsItsToken() {
    val refusing =
        object : ContextWrapper(app.application) {
          // Throws the exception that Android 12 and later raise when a foreground service is
          // started from the background.
          override fun startForegroundService(service: Intent) =
              throw ForegroundServiceStartNotAllowedException("in background")
        }
    // A separate module on this context, so only its own starts are refused.
    val module = SearchKeepAliveModule(ReactApplicationContext(refusing, emptyList()))
    val promise = JsPromise()
    module.start("Searching", "text", 10.0, promise)
    assertEquals("E_KEEPALIVE_START", promise.code)
    // The stop still sends the headless stop, but no keep-alive stop, because the failed start
    // cleared token 10.
    module.stop(10.0, JsPromise())
    assertEquals(listOf(SearchHeadlessService.ACTION_STOP), sentActions())
  }

  @Test
  fun keepAliveServiceIgnoresAStaleStopAndKeepsItsTokenOnAnUntaggedStart() {
    val service = Robolectric.buildService(SearchKeepAliveService::class.java).create()
    // Every intent goes in with start ID 1; only the action and the optional token vary.
    fun send(action: String, token: Int?) =
        service.get().onStartCommand(Intent(action).apply { token?.let { putExtra("token", it) } }, 0, 1)
    send(SearchKeepAliveService.ACTION_START, 3)
    // The untagged start leaves 3 as the latest token, so stop 2 is stale.
    send(SearchKeepAliveService.ACTION_START, null)
    send(SearchKeepAliveService.ACTION_STOP, 2)
    assertFalse(shadowOf(service.get()).isStoppedBySelf)
    send(SearchKeepAliveService.ACTION_STOP, 3)
    assertTrue(shadowOf(service.get()).isStoppedBySelf)
    // Stopping also asked for the foreground notification to be removed.
    assertTrue(shadowOf(service.get()).notificationShouldRemoved)
  }

  @Test
  fun headlessServiceIgnoresAStaleStopAndStartsNoTaskForABlankQuery() {
    val service = Robolectric.buildService(SearchHeadlessService::class.java).create()
    fun send(intent: Intent) = service.get().onStartCommand(intent, 0, 1)
    // Starts here have no action; a query of only spaces counts as blank.
    send(Intent().putExtra("query", "   ").putExtra("token", 4))
    assertEquals(0, app.reactContext.headlessTasks.size)
    send(Intent().putExtra("query", "flights").putExtra("token", 5))
    assertEquals(1, app.reactContext.headlessTasks.size)
    // 4 is stale once token 5 has started the task.
    send(Intent(SearchHeadlessService.ACTION_STOP).putExtra("token", 4))
    assertFalse(shadowOf(service.get()).isStoppedBySelf)
    send(Intent(SearchHeadlessService.ACTION_STOP).putExtra("token", 5))
    assertTrue(shadowOf(service.get()).isStoppedBySelf)
  }

  @Test
  fun hideResolvesFalseWhenMainActivityIsNotInFront() {
    // No activity was launched, so MainActivity is not in front.
    val promise = JsPromise()
    app.module<StartupOverlayModule>("StartupOverlay").hide(promise)
    assertEquals(false, promise.value)
  }

  @Test
  fun backOnApi30AndLowerMovesTheTaskToTheBack() {
    val activity = app.launch().get()
    val sdk = Build.VERSION.SDK_INT
    // Fakes API 30 (R) and restores the real value in finally, so later tests see the true SDK.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)
    try {
      activity.onBackPressed()
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
    }
    assertTrue(shadowOf(activity).isTaskMovedToBack)
    assertFalse(activity.isFinishing)
  }
}
