/* Stand-in for the WebRTC library (its native media engine cannot run on a JVM): an EGL context holder, no GL. */
package org.webrtc;

public class EglBase {
  public interface Context {
  }

  private final Context context = new Context() {};

  public static EglBase create() {
    return new EglBase();
  }

  public Context getEglBaseContext() {
    return context;
  }

  /** No GL context was made, so there is nothing to free. */
  public void release() {
  }
}
