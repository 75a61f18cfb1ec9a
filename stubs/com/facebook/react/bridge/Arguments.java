// Stand-in for React Native: turns native values into the map that JS receives as an object.
package com.facebook.react.bridge;

import android.os.Bundle;
import java.util.Map;
import java.util.TreeMap;

public final class Arguments {
  private Arguments() {}

  public static Map<String, Object> fromBundle(Bundle bundle) {
    Map<String, Object> map = new TreeMap<>();
    for (String key : bundle.keySet()) {
      map.put(key, bundle.get(key));
    }
    return map;
  }
}
