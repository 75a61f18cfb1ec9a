/*
 * Runs each behaviour a user meets once, through AppUnderTest: launching MainActivity, hiding the
 * startup overlay by call or by watchdog, pressing back, and the SearchKeepAlive start, handoff
 * and stop calls. Calls that JS would make get a JsPromise. The tests then deliver the queued
 * service intents or move the main looper's clock on before they read state through Robolectric
 * shadows. The assertions check the notification, the wake lock, the headless task list on the
 * React context and the services map that AppUnderTest keeps.
 */
package com.jaltelix.app

import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import android.os.SystemClock
import android.view.ViewGroup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager
import java.time.Duration

/** What the app does, one test each, through the app as Android and JS join it. */
@RunWith(RobolectricTestRunner::class)
class AppTest {
  private val app = AppUnderTest()
  private val keepAlive = app.module<SearchKeepAliveModule>("SearchKeepAlive")

  /**
   * Looks the keep-alive notification up by the service's fixed ID on the shadow notification
   * manager.
   */
  private fun notification(): Notification =
      shadowOf(app.application.getSystemService(NotificationManager::class.java))
          .getNotification(SearchKeepAliveService.NOTIFICATION_ID)

  @Test
  fun launchCoversTheContentWithTheStartupOverlay() {
    val activity = app.launch().get() as MainActivity
    assertTrue(app.application is MainApplication)
    // Non-null only while the last child of the content view is the overlay, so this also shows
    // that it lies on top.
    val overlay = app.overlayOf(activity)!!
    assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, overlay.layoutParams.height)
    // A clickable view takes the touches that land on it, so the content underneath can't be
    // tapped while the overlay covers it.
    assertTrue(overlay.isClickable)
  }

  @Test
  fun hideResolvesTrueAndFadesTheOverlayOut() {
    val activity = app.launch().get()
    val promise = JsPromise()
    app.module<StartupOverlayModule>("StartupOverlay").hide(promise)
    // The promise resolves at once, while the overlay is still attached for its fade.
    assertEquals(true, promise.value)
    assertNotNull(app.overlayOf(activity))
    val hiddenAt = SystemClock.uptimeMillis()
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
    assertEquals(null, app.overlayOf(activity))
    // The looper runs the fade's frames to its end: the clock shows that it ended within 200 ms.
    assertEquals(hiddenAt + 200, SystemClock.uptimeMillis())
  }

  @Test
  fun watchdogHidesTheOverlayAfterTwelveSeconds() {
    val activity = app.launch().get()
    assertNotNull(app.overlayOf(activity))
    // 12,200 ms is the twelve-second watchdog plus the 200 ms that the fade test above allows for
    // the fade to end.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(12_200))
    assertEquals(null, app.overlayOf(activity))
  }

  @Test
  fun backLeftUnhandledFinishesTheActivity() {
    val activity = app.launch().get()
    // Under the test's default SDK, unhandled back ends in finishing; RulesTest covers API 30 and
    // lower, where the task moves back instead.
    activity.onBackPressed()
    assertTrue(activity.isFinishing)
  }

  @Test
  fun startRunsTheServiceInTheForegroundWithItsNotificationAndWakeLock() {
    val promise = JsPromise()
    // The token is passed as a Double, the type in which JS numbers arrive.
    keepAlive.start("Searching", "Looking for flights", 5.0, promise)
    // Nothing reaches the service until its queued start intent is delivered.
    app.deliverServiceIntents()
    assertEquals(true, promise.value)
    val notification = notification()
    assertEquals("search-running", notification.channelId)
    assertEquals("Searching", notification.extras.getString(Notification.EXTRA_TITLE))
    assertEquals("Looking for flights", notification.extras.getString(Notification.EXTRA_TEXT))
    // FLAG_ONGOING_EVENT marks a notification that the user can't swipe away.
    assertTrue(notification.flags and Notification.FLAG_ONGOING_EVENT != 0)
    assertEquals(
        MainActivity::class.java.name,
        shadowOf(notification.contentIntent).savedIntent.component!!.className)
    // The wake lock taken while starting is still held afterwards.
    assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
  }

  @Test
  fun handoffStartsTheHeadlessTaskWithTheTrimmedQuery() {
    val promise = JsPromise()
    keepAlive.handoff("  cheap flights ", 6.0, "search-1", promise)
    app.deliverServiceIntents()
    assertEquals(true, promise.value)
    // The notification text quotes the query with its spaces, while the task data below gets it
    // trimmed.
    assertEquals(
        "Finishing \"  cheap flights \" in background",
        notification().extras.getString(Notification.EXTRA_TEXT))
    val task = app.reactContext.headlessTasks.single()
    assertEquals("SearchHeadlessTask", task.taskKey)
    // Token 6.0 reaches the task as the Int 6, so the token crosses the intent as a whole number.
    assertEquals(mapOf("query" to "cheap flights", "token" to 6, "searchId" to "search-1"), task.data)
    // Thirty minutes: 30 × 60 × 1000 = 1,800,000 ms.
    assertEquals(30 * 60 * 1000L, task.timeout)
    assertTrue(task.isAllowedInForeground)
  }

  @Test
  fun stopEndsBothServicesTheNotificationAndTheWakeLock() {
    keepAlive.handoff("flights", 7.0, "search-2", JsPromise())
    app.deliverServiceIntents()
    // Taken before the stop, so the same lock can be checked as released afterwards.
    val wakeLock = ShadowPowerManager.getLatestWakeLock()
    val promise = JsPromise()
    keepAlive.stop(7.0, promise)
    app.deliverServiceIntents()
    assertEquals(true, promise.value)
    // Empty because deliverServiceIntents destroys each service that stopped itself, keep-alive
    // and headless alike.
    assertTrue(app.services.isEmpty())
    assertEquals(0, shadowOf(app.application.getSystemService(NotificationManager::class.java)).size())
    assertFalse(wakeLock.isHeld)
  }
}
