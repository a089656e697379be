/*
 * Drives the app's first screens under Robolectric. Each test launches WelcomeActivity with a
 * launcher intent, takes the intent it starts and builds ConnectActivity from it. It then runs the
 * main looper so the agreement popup appears, and finds that agreement as the application's latest
 * popup window. Every controller built is kept so the @After step can pause, stop and destroy it.
 */
package com.garsadex.vpn.client.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.PopupWindow;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The start: the launcher screen hands on to the connect screen, its agreement and its checks. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	private Application app;
	/**
	 * Only the ConnectActivity controllers are added here; the welcome screen's controller is not
	 * kept.
	 */
	private final List<ActivityController<?>> started = new ArrayList<>();

	@Before
	public void install() throws Exception {
		app = RuntimeEnvironment.getApplication();
		StartApp.setUpHost(app);
	}

	/** Their timers (the 2 s auto-connect check) stop with them. */
	@After
	public void destroy() {
		for (ActivityController<?> c : started) c.pause().stop().destroy();
	}

	private ConnectActivity launch() {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, WelcomeActivity.class);
		Robolectric.buildActivity(WelcomeActivity.class, main).setup();
		// Robolectric records started intents instead of starting the activities, so the next
		// screen is built by hand from the recorded intent.
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(ConnectActivity.class.getName(), next.getComponent().getClassName());
		ActivityController<ConnectActivity> controller = Robolectric.buildActivity(ConnectActivity.class, next).setup();
		started.add(controller);
		ConnectActivity connect = controller.get();
		// Runs work posted during setup, such as showing the agreement popup, before the screen is
		// returned.
		shadowOf(Looper.getMainLooper()).idle();
		return connect;
	}

	private PopupWindow agreement() {
		return shadowOf(app).getLatestPopupWindow();
	}

	@Test
	public void welcomeHandsOnToConnectWithAgreement() {
		ConnectActivity connect = launch();
		assertNotNull(connect.findViewById(R.id.connect_edtVpnAddress));
		assertNotNull(connect.findViewById(R.id.connect_btnConnect));
		assertTrue(agreement().isShowing());
		assertNotNull(agreement().getContentView().findViewById(R.id.agree));
	}

	@Test
	public void acceptedAgreementIsRememberedOnNextStart() {
		launch();
		PopupWindow first = agreement();
		first.getContentView().findViewById(R.id.agree).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(first.isShowing());
		launch();
		PopupWindow second = agreement();
		// On the second start, either no popup was made, so the latest is still the dismissed
		// first one, or a new one exists but is not showing.
		assertTrue(second == first || !second.isShowing());
	}

	@Test
	public void emptyAddressIsRefused() {
		ConnectActivity connect = launch();
		// The agreement is accepted first, so only the address check decides the toast.
		agreement().getContentView().findViewById(R.id.agree).performClick();
		((EditText) connect.findViewById(R.id.connect_edtVpnAddress)).setText("");
		connect.findViewById(R.id.connect_btnConnect).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.connect_error_empty_addr), ShadowToast.getTextOfLatestToast());
	}
}
