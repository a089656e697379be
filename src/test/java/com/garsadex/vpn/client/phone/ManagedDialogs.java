package com.garsadex.vpn.client.phone;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.ForType;

/**
 * Managed dialogs as Android runs them: created, then prepared, then shown. Robolectric's own
 * prepares a dialog before its views exist. Set for every test in robolectric.properties.
 */
@Implements(Activity.class)
public class ManagedDialogs extends ShadowActivity {
	@RealObject
	Activity real;

	@Implementation
	protected boolean showDialog(int id, Bundle args) {
		return reflector(ActivityDirect.class, real).showDialog(id, args);
	}

	@Implementation
	protected void dismissDialog(int id) {
		reflector(ActivityDirect.class, real).dismissDialog(id);
	}

	@ForType(value = Activity.class, direct = true)
	interface ActivityDirect {
		boolean showDialog(int id, Bundle args);

		void dismissDialog(int id);
	}
}
