// Stand-in for React Native: puts a plain root view where JS would render the main component and
// tells the React context which activity is in front.
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;
import com.facebook.react.bridge.ReactApplicationContext;

public class ReactActivityDelegate {
  private final Activity activity;
  private final String mainComponentName;

  public ReactActivityDelegate(ReactActivity activity, String mainComponentName) {
    this.activity = activity;
    this.mainComponentName = mainComponentName;
  }

  public String getMainComponentName() {
    return mainComponentName;
  }

  public void onCreate(Bundle savedInstanceState) {
    activity.setContentView(new FrameLayout(activity));
  }

  public void onResume() {
    reactContext().onHostResume(activity);
  }

  public void onDestroy() {
    reactContext().onHostDestroy(activity);
  }

  private ReactApplicationContext reactContext() {
    return ((ReactApplication) activity.getApplication()).getReactNativeHost().getReactContext();
  }
}
