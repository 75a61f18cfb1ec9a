// Stand-in for React Native: whether the new renderer is on; it is off until the renderer loads,
// and no renderer loads here.
package com.facebook.react.defaults;

public final class DefaultNewArchitectureEntryPoint {
  public static boolean fabricEnabled = false;

  private DefaultNewArchitectureEntryPoint() {}
}
