/*
 * Drives the app from end to end as a runnable test and prints what a user would see. It launches
 * the app, saves a picture of the first screen, hides the startup overlay, then starts, hands off
 * and stops the keep-alive search with the -D inputs or their defaults. Every call goes through
 * call, which delivers the service intents that the call queued and runs the main looper for 200
 * ms before printing how the promise settled. After each keep-alive call, showDevice prints the
 * notifications, the running services and the wake lock.
 */
package com.jaltelix.app

import android.app.Notification
import android.app.NotificationManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowPowerManager

/**
 * The start command (see README): launches the app as Android would, then makes the calls that JS
 * makes on the inputs given as -Dname=value, printing what a user would see after each.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
  private val app = AppUnderTest()

  /**
   * Reads -Dname=value from the system properties, falling back to the default when it is absent.
   */
  private fun input(name: String, default: String) = System.getProperty(name) ?: default

  private fun call(name: String, block: (JsPromise) -> Unit) {
    val promise = JsPromise().also(block)
    app.deliverServiceIntents()
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
    // The code is checked first, because a rejected JsPromise leaves its value null.
    println("\n$name -> " + (promise.code?.let { "rejected $it" } ?: "resolved ${promise.value}"))
  }

  private fun showDevice() {
    val notifications = app.application.getSystemService(NotificationManager::class.java)!!.activeNotifications
    for (shown in notifications) {
      val extras = shown.notification.extras
      println("  notification [${shown.notification.channelId}]: " +
          "${extras.getString(Notification.EXTRA_TITLE)} / ${extras.getString(Notification.EXTRA_TEXT)}")
    }
    if (notifications.isEmpty()) println("  notification: none")
    println("  services running: " + app.services.keys.map { it.simpleName }.ifEmpty { "none" })
    // No wake lock exists before the first start, so null prints as false.
    println("  wake lock held: " + (ShadowPowerManager.getLatestWakeLock()?.isHeld ?: false))
  }

  @Test
  fun start() {
    // Parsed as a Double, the type in which JS passes numbers; the default "1" becomes 1.0.
    val token = input("token", "1").toDouble()
    val activity = app.launch().get()
    val covered = { if (app.overlayOf(activity) != null) "yes" else "no" }
    println("\nlaunched ${app.application.javaClass.simpleName}, then ${activity.javaClass.simpleName}")
    println("  startup overlay covers the screen: ${covered()}")
    val screen = activity.window.decorView
    // Drawing the decor view into a bitmap gives real pixels only under the NATIVE graphics mode
    // set on the class.
    val picture = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
    screen.draw(Canvas(picture))
    val file = File("target/launch.png")
    file.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
    println("  picture of the screen: $file")

    call("StartupOverlay.hide()") { app.module<StartupOverlayModule>("StartupOverlay").hide(it) }
    println("  startup overlay covers the screen: ${covered()}")

    val keepAlive = app.module<SearchKeepAliveModule>("SearchKeepAlive")
    val title = input("title", "Searching")
    val text = input("text", "Keeping your search running")
    call("SearchKeepAlive.start(\"$title\", \"$text\", $token)") { keepAlive.start(title, text, token, it) }
    showDevice()

    val query = input("query", "cheap flights")
    val searchId = input("searchId", "search-1")
    call("SearchKeepAlive.handoff(\"$query\", $token, \"$searchId\")") { keepAlive.handoff(query, token, searchId, it) }
    showDevice()
    // The latest task, if the handoff started one.
    val task = app.reactContext.headlessTasks.lastOrNull()
    println("  headless task: " + (task?.let { "${it.taskKey} ${it.data}" } ?: "none"))

    // Defaults to the start token, so a plain run stops the latest search; any other value takes
    // the stale-stop path.
    val stopToken = input("stopToken", token.toString()).toDouble()
    call("SearchKeepAlive.stop($stopToken)") { keepAlive.stop(stopToken, it) }
    showDevice()
  }
}
