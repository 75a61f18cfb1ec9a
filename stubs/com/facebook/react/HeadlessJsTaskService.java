// Stand-in for React Native: a service that starts a headless JS task on the React context.
package com.facebook.react;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;
import com.facebook.react.jstasks.HeadlessJsTaskConfig;

public abstract class HeadlessJsTaskService extends Service {
  private static PowerManager.WakeLock wakeLock;

  /**
   * Unlike React Native, this stub hands the task straight to the context and never stops the
   * service when the task finishes.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    HeadlessJsTaskConfig taskConfig = getTaskConfig(intent);
    if (taskConfig == null) {
      return START_NOT_STICKY;
    }
    acquireWakeLockNow(this);
    ((ReactApplication) getApplication()).getReactNativeHost().getReactContext()
        .startHeadlessTask(taskConfig);
    return START_REDELIVER_INTENT;
  }

  protected abstract HeadlessJsTaskConfig getTaskConfig(Intent intent);

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    if (wakeLock != null && wakeLock.isHeld()) {
      wakeLock.release();
    }
  }

  /** Takes a partial wake lock, not counted, unless one is held already. */
  public static void acquireWakeLockNow(Context context) {
    if (wakeLock == null || !wakeLock.isHeld()) {
      PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
      wakeLock = powerManager.newWakeLock(
          PowerManager.PARTIAL_WAKE_LOCK, HeadlessJsTaskService.class.getCanonicalName());
      wakeLock.setReferenceCounted(false);
      wakeLock.acquire();
    }
  }
}
