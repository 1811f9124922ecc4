/* Stand-in for React Native: receives the exceptions that JavaScript raises. */
package com.facebook.react.bridge;

public interface JSExceptionHandler {
  void handleException(Exception e);
}
