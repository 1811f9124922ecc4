/*
 * Stand-in for Firebase Cloud Messaging, whose tokens come only from Google's push servers, which no machine
 * here reaches. The instance makes a device token when first asked and keeps it until deleteToken(); the
 * next getToken() then makes a new one. Answers are Tasks of the real play-services-tasks.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging {
  private static FirebaseMessaging instance;
  private String token;

  public static synchronized FirebaseMessaging getInstance() {
    if (instance == null) {
      instance = new FirebaseMessaging();
    }
    return instance;
  }

  public synchronized Task<String> getToken() {
    if (token == null) {
      token = UUID.randomUUID().toString().replace("-", "");
    }
    return Tasks.forResult(token);
  }

  public synchronized Task<Void> deleteToken() {
    token = null;
    return Tasks.forResult(null);
  }
}
