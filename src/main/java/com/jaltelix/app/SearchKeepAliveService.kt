/*
 * Keeps a search running in the background by holding the app in a foreground service with an
 * ongoing low-priority notification and a partial wake lock. onCreate sets up the channel, posts a
 * placeholder notification and takes the wake lock. Each start command records its session token
 * and replaces the notification text. A stop command ends the service only if its token and start
 * id are still current. onDestroy clears the token and releases the lock.
 */
package com.jaltelix.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.util.Log

import androidx.core.app.NotificationCompat

class SearchKeepAliveService : Service() {
  /**
   * Set in onCreate and cleared in onDestroy; it stays null if acquisition threw.
   */
  private var wakeLock: PowerManager.WakeLock? = null
  /**
   * Token of the latest start command that carried one. 0 means no session is recorded, which
   * turns off the stale-stop check.
   */
  private var activeToken = 0

  override fun onCreate() {
    super.onCreate()
    ensureChannel()
    // Runs before the first onStartCommand, so the service is in the foreground with placeholder
    // text from the start; onStartCommand then replaces that text.
    startForeground(NOTIFICATION_ID, buildNotification("Search in progress", "Preparing background search"))
    acquireWakeLock()
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    if (intent?.action == ACTION_STOP) {
      val token = intent.getIntExtra(EXTRA_TOKEN, 0)
      // A stop request carrying an older token must not end a newer search session
      if (token != 0 && activeToken != 0 && token != activeToken) {
        Log.i(TAG, "ignore stale stop token=$token active=$activeToken startId=$startId")
        return START_NOT_STICKY
      }
      // Returns true only if startId is the newest command received. For example, if start 1, stop
      // 2 and start 3 are queued, handling stop 2 returns false and the service keeps running for
      // start 3.
      val shouldStop = stopSelfResult(startId)
      if (shouldStop) {
        Log.i(TAG, "stop foreground token=$token active=$activeToken startId=$startId")
        activeToken = 0
        // Removes the notification, while stopSelfResult has already scheduled the service's
        // destruction.
        stopForeground(STOP_FOREGROUND_REMOVE)
      } else {
        Log.i(TAG, "ignore superseded stop token=$token active=$activeToken startId=$startId")
      }
      return START_NOT_STICKY
    }

    // A start without a token (0) keeps the previous active token rather than clearing it.
    val token = intent?.getIntExtra(EXTRA_TOKEN, 0) ?: 0
    if (token != 0) {
      activeToken = token
    }
    val title = intent?.getStringExtra(EXTRA_TITLE) ?: "Search in progress"
    val text = intent?.getStringExtra(EXTRA_TEXT) ?: "Keeping search active"
    // Reusing NOTIFICATION_ID updates the existing notification in place, and setOnlyAlertOnce
    // stops repeated updates from alerting again.
    startForeground(NOTIFICATION_ID, buildNotification(title, text))
    Log.i(TAG, "foreground active token=$activeToken startId=$startId")
    // With START_NOT_STICKY, a killed process does not restart the service with a null intent.
    return START_NOT_STICKY
  }

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onDestroy() {
    activeToken = 0
    releaseWakeLock()
    super.onDestroy()
  }

  private fun ensureChannel() {
    // Notification channels exist only from API 26; on older versions the builder ignores the
    // channel id.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
    val channel = NotificationChannel(CHANNEL_ID, "Search activity", NotificationManager.IMPORTANCE_LOW)
    channel.description = "Keeps active searches running while the app is in background"
    channel.setShowBadge(false)
    manager.createNotificationChannel(channel)
  }

  private fun buildNotification(title: String, text: String): Notification {
    val launchIntent = packageManager.getLaunchIntentForPackage(packageName)
    val pendingIntent = PendingIntent.getActivity(
      this,
      0,
      launchIntent,
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )
    return NotificationCompat.Builder(this, CHANNEL_ID)
      .setSmallIcon(R.mipmap.ic_launcher)
      .setContentTitle(title)
      .setContentText(text)
      .setContentIntent(pendingIntent)
      .setOngoing(true)
      .setOnlyAlertOnce(true)
      .setCategory(NotificationCompat.CATEGORY_SERVICE)
      .setPriority(NotificationCompat.PRIORITY_LOW)
      .build()
  }

  private fun acquireWakeLock() {
    // If this fails, wakeLock stays null and the service runs without it.
    runCatching {
      val powerManager = getSystemService(POWER_SERVICE) as PowerManager
      wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MagGoogo:SearchKeepAlive").apply {
        // Not reference-counted, so one release drops the lock however many times it was acquired.
        setReferenceCounted(false)
        // Timeout is 2 × 60 × 60 × 1000 = 7,200,000 ms, or two hours, after which the lock frees
        // itself even if onDestroy never runs.
        acquire(2 * 60 * 60 * 1000L)
      }
    }
  }

  private fun releaseWakeLock() {
    runCatching {
      // After the two-hour timeout the lock is no longer held, so release is skipped.
      if (wakeLock?.isHeld == true) {
        wakeLock?.release()
      }
      wakeLock = null
    }.onFailure {
      // Drops the reference even when release throws.
      wakeLock = null
    }
  }

  companion object {
    private const val TAG = "SearchKeepAliveService"
    const val ACTION_START = "com.jaltelix.app.SEARCH_KEEPALIVE_START"
    const val ACTION_STOP = "com.jaltelix.app.SEARCH_KEEPALIVE_STOP"
    const val EXTRA_TOKEN = "token"
    const val EXTRA_TITLE = "title"
    const val EXTRA_TEXT = "text"
    const val CHANNEL_ID = "search-running"
    const val NOTIFICATION_ID = 20041
  }
}
