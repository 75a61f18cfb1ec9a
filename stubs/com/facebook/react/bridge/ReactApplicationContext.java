// Stand-in for React Native: the one React context of the app. It holds the native modules by
// their JS names, the activity in front, and the headless JS tasks handed to JS.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.Log;
import com.facebook.react.ReactPackage;
import com.facebook.react.jstasks.HeadlessJsTaskConfig;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReactApplicationContext extends ContextWrapper {
  private final Map<String, NativeModule> nativeModules = new HashMap<>();
  private final List<HeadlessJsTaskConfig> headlessTasks = new ArrayList<>();
  private Activity currentActivity;

  public ReactApplicationContext(Context base, List<ReactPackage> packages) {
    super(base);
    for (ReactPackage reactPackage : packages) {
      for (NativeModule module : reactPackage.createNativeModules(this)) {
        nativeModules.put(module.getName(), module);
      }
    }
  }

  public NativeModule getNativeModule(String name) {
    return nativeModules.get(name);
  }

  public Activity getCurrentActivity() {
    return currentActivity;
  }

  public void onHostResume(Activity activity) {
    currentActivity = activity;
  }

  public void onHostDestroy(Activity activity) {
    if (currentActivity == activity) {
      currentActivity = null;
    }
  }

  public void startHeadlessTask(HeadlessJsTaskConfig taskConfig) {
    Log.i("ReactNativeJS", "headless task " + taskConfig.getTaskKey() + " " + taskConfig.getData());
    headlessTasks.add(taskConfig);
  }

  public List<HeadlessJsTaskConfig> getHeadlessTasks() {
    return headlessTasks;
  }
}
