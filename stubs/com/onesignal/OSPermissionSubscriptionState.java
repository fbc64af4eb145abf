// Stand-in for the OneSignal push SDK's state: a phone with no push service
// (permission not enabled, no push token, no player id).
package com.onesignal;

public class OSPermissionSubscriptionState {

	public Permission getPermissionStatus() {
		return new Permission();
	}

	public Subscription getSubscriptionStatus() {
		return new Subscription();
	}

	public static class Permission {
		public boolean getEnabled() {
			return false;
		}
	}

	public static class Subscription {
		public String getPushToken() {
			return null;
		}

		public String getUserId() {
			return null;
		}
	}
}
