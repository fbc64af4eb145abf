// Stand-in for the OneSignal push SDK, which is not served here: only the call API.java makes.
package com.onesignal;

public class OneSignal {

	public static OSPermissionSubscriptionState getPermissionSubscriptionState() {
		return new OSPermissionSubscriptionState();
	}
}
