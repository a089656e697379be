package com.garsadex.vpn.client.phone;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.ForType;

/**
 * Where Robolectric hosts the app otherwise than a phone does, these shadows let Android's own code
 * run. They are set for every test and the start runner in robolectric.properties.
 */
public final class PhoneHost {
	private PhoneHost() {
	}

	/**
	 * Managed dialogs are created, then prepared, then shown (Robolectric's own prepare a dialog
	 * before its views exist), and a removed one is dismissed; a tab's content has its TabActivity
	 * as parent, and finishing it asks the parent, as Activity does.
	 */
	@Implements(Activity.class)
	public static class HostedActivity extends ShadowActivity {
		@RealObject
		Activity self;

		@Implementation
		protected boolean showDialog(int id, Bundle args) {
			return reflector(ActivityDirect.class, self).showDialog(id, args);
		}

		@Implementation
		protected void dismissDialog(int id) {
			reflector(ActivityDirect.class, self).dismissDialog(id);
		}

		@Implementation
		protected void removeDialog(int id) {
			reflector(ActivityDirect.class, self).removeDialog(id);
		}

		@Override
		@Implementation
		protected Activity getParent() {
			Activity parent = super.getParent();
			return parent != null ? parent : (Activity) ReflectionHelpers.getField(self, "mParent");
		}

		@Override
		@Implementation
		protected void finish() {
			super.finish();
			if (getParent() != null) {
				getParent().finishFromChild(self);
			}
		}
	}

	@ForType(value = Activity.class, direct = true)
	interface ActivityDirect {
		boolean showDialog(int id, Bundle args);

		void dismissDialog(int id);

		void removeDialog(int id);
	}

	/** Robolectric's TabHost keeps tabs in a list and starts no tab content: the real one runs. */
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	/** LocalActivityManager starts tab content through ActivityThread, which asks about the SDK sandbox. */
	@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
	public static class NoSdkSandbox {
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
			return false;
		}
	}
}
