// Stand-in for React Native: what a headless JS task is started with.
package com.facebook.react.jstasks;

import java.util.Map;

public class HeadlessJsTaskConfig {
  private final String taskKey;
  /**
   * Unlike React Native, data is a plain Map here, not a WritableMap.
   */
  private final Map<String, Object> data;
  private final long timeout;
  private final boolean allowedInForeground;

  public HeadlessJsTaskConfig(
      String taskKey, Map<String, Object> data, long timeout, boolean allowedInForeground) {
    this.taskKey = taskKey;
    this.data = data;
    this.timeout = timeout;
    this.allowedInForeground = allowedInForeground;
  }

  public String getTaskKey() {
    return taskKey;
  }

  public Map<String, Object> getData() {
    return data;
  }

  public long getTimeout() {
    return timeout;
  }

  public boolean isAllowedInForeground() {
    return allowedInForeground;
  }
}
