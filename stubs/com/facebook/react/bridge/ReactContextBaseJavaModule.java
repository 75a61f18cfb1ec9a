// Stand-in for React Native: the base of a native module that lives on the React context.
package com.facebook.react.bridge;

public abstract class ReactContextBaseJavaModule implements NativeModule {
  protected ReactContextBaseJavaModule(ReactApplicationContext reactContext) {}
}
