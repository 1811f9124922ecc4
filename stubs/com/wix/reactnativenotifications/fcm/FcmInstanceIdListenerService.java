/* Stand-in for react-native-notifications (an npm package, not on Maven Central): its Firebase messaging service. */
package com.wix.reactnativenotifications.fcm;

import com.google.firebase.messaging.FirebaseMessagingService;

public class FcmInstanceIdListenerService extends FirebaseMessagingService {
}
