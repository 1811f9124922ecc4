/* Stand-in for Firebase installations, which Maven Central does not serve: the result of asking
 * for an installation's auth token. */
package com.google.firebase.installations;

public abstract class InstallationTokenResult {
}
