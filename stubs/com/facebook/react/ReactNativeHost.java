// Stand-in for React Native: the host that starts the React context. There is no JS engine here;
// the context holds the packages' native modules, which the JS side calls by name.
package com.facebook.react;

import android.app.Application;
import com.facebook.react.bridge.ReactApplicationContext;
import java.util.List;

public abstract class ReactNativeHost {
  private final Application application;
  private ReactApplicationContext reactContext;

  protected ReactNativeHost(Application application) {
    this.application = application;
  }

  protected abstract List<ReactPackage> getPackages();

  /** Builds the packages' modules once, on one context, the first time it is asked for. */
  public synchronized ReactApplicationContext getReactContext() {
    if (reactContext == null) {
      reactContext = new ReactApplicationContext(application, getPackages());
    }
    return reactContext;
  }
}
