// Stand-in for React Native: the promise that a JS call to a native method waits on.
package com.facebook.react.bridge;

public interface Promise {
  void resolve(Object value);

  void reject(String code, Throwable throwable);
}
