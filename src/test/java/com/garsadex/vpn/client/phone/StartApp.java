/*
 * Boots the app's launcher activity under Robolectric with native graphics, then replays the steps
 * from the steps property, split at semicolons, with the gateway property typed into the connect
 * screen's address field first if it is given. After each step it follows any activity of this
 * package that the current one started and prints each new screen's visible texts, its showing
 * dialog and popup, and the latest toast. At the end it draws the last screen into a PNG. The
 * field current is the state that step, find, follow and print share, and open replaces it;
 * ResourcesTest calls setUpHost too, so both prepare the host the same way.
 */
package com.garsadex.vpn.client.phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.time.Duration;

import com.garsadex.vpn.client.service.timeqry.TimeQryService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app under Robolectric as a phone's launcher does and prints each screen it reaches.
 * Not a test: run it with {@code mvn -q test -Dtest=StartApp [-Dgateway=127.0.0.1:8443]
 * [-Dsteps="type:id=text;tap:id;back;wait:ms"]}. The last screen is written to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	/**
	 * Replaced by open() each time a started activity of this package is followed; back calls
	 * onBackPressed on it and nothing more.
	 */
	private Activity current;

	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		setUpHost(app);
		// As a phone does, the system binds the app's own time-query service for it.
		Intent timeQuery = new Intent(TimeQryService.class.getName()).setPackage(app.getPackageName());
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(timeQuery, new ComponentName(app, TimeQryService.class),
				Robolectric.setupService(TimeQryService.class).onBind(timeQuery));
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		// Resolves the class that the manifest marks as launcher; with none, reading activityInfo
		// throws NullPointerException.
		ResolveInfo launcher = app.getPackageManager().resolveActivity(main, 0);
		main.setClassName(app, launcher.activityInfo.name);
		open(main);
		String gateway = System.getProperty("gateway", "");
		String steps = System.getProperty("steps", "");
		if (!gateway.isEmpty()) {
			steps = "type:connect_edtVpnAddress=" + gateway + (steps.isEmpty() ? "" : ";" + steps);
		}
		for (String step : steps.split(";")) {
			// Empty pieces, from an empty property or a trailing ';', are skipped.
			if (step.isEmpty()) continue;
			System.out.println("-- " + step);
			step(step);
			follow();
		}
		System.out.println("-- last screen");
		print();
		screenshot(new File("target/screen.png"));
	}

	/**
	 * What the host does before the app runs: it installs the app with the certificate made for
	 * this project (src/test/resources) and gives it a mounted shared storage volume; unbinding a
	 * service calls no onServiceDisconnected, as on a phone.
	 */
	static void setUpHost(Application app) throws Exception {
		shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
		ShadowEnvironment.addExternalDir("sdcard");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
		// getResourceAsStream returns null when the certificate is not on the test classpath, and
		// readAllBytes then throws.
		try (InputStream in = StartApp.class.getResourceAsStream("/signing-cert.der")) {
			info.signatures = new Signature[] { new Signature(in.readAllBytes()) };
		}
	}

	private void step(String step) throws Exception {
		// Splits only at the first ':', so the rest may hold more colons, as a host:port does.
		String[] kv = step.split(":", 2);
		switch (kv[0]) {
		case "type": {
			// Splits only at the first '=', so the typed text may itself contain '='.
			String[] idText = kv[1].split("=", 2);
			((EditText) find(idText[0])).setText(idText[1]);
			break;
		}
		case "tap":
			// as a finger does, the tap reaches the clickable view or the list row that holds the one named
			View v = find(kv[1]);
			// Climbs until a clickable view, stopping at the root or just below an AdapterView so
			// that a view inside a row leads to its row.
			while (!v.isClickable() && v.getParent() instanceof View && !(v.getParent() instanceof AdapterView)) {
				v = (View) v.getParent();
			}
			if (v.getParent() instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) v.getParent();
				int position = list.getPositionForView(v);
				list.performItemClick(v, position, list.getItemIdAtPosition(position));
			} else if (!v.performClick()) v.callOnClick();
			break;
		case "back":
			current.onBackPressed();
			break;
		case "wait":
			// the app's background tasks run for real meanwhile
			for (long left = Long.parseLong(kv[1]); left > 0; left -= 50) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					throw new IllegalStateException(e);
				}
				follow();
			}
			break;
		default:
			throw new IllegalArgumentException("unknown step " + step);
		}
		// After every step, whatever the step posted to the main looper runs.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The view of the id, or with "id=text" the one of the id that shows the text (a tab's, a row's). */
	private View find(String name) {
		String[] idText = name.split("=", 2);
		int id = current.getResources().getIdentifier(idText[0], "id", current.getPackageName());
		// A name unknown in both the app's and android's ids leaves id 0.
		if (id == 0) id = current.getResources().getIdentifier(idText[0], "id", "android");
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Looks first in a showing dialog, ignoring any text, then in the activity, matching the
		// text if one is given, and last in a showing popup.
		View v = dialog != null && dialog.isShowing() ? dialog.findViewById(id) : null;
		if (v == null) v = idText.length > 1 ? withText(current.getWindow().getDecorView(), id, idText[1]) : current.findViewById(id);
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		if (v == null && popup != null && popup.isShowing()) v = popup.getContentView().findViewById(id);
		if (v == null) throw new IllegalArgumentException("no view " + name + " on " + current.getClass().getSimpleName());
		return v;
	}

	private static View withText(View v, int id, String text) {
		// Searches depth first, so the first match in tree order wins.
		if (v.getId() == id && v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = withText(((ViewGroup) v).getChildAt(i), id, text);
			if (found != null) return found;
		}
		return null;
	}

	private void open(Intent intent) throws Exception {
		// Only an intent with an explicit component can be opened here, and its class has to
		// extend Activity.
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
		current = controller.get();
		shadowOf(Looper.getMainLooper()).idle();
		print();
		follow();
	}

	/** Opens each screen that the current one started, as the system would. */
	private void follow() throws Exception {
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// Starts through the application come before starts on the activity itself; each call
		// opens one, and open() follows on from the new screen.
		if (next == null) next = shadowOf(current).getNextStartedActivity();
		// Intents with no component or for another package are only printed.
		if (next != null && next.getComponent() != null
				&& next.getComponent().getPackageName().equals(current.getPackageName())) {
			open(next);
		} else if (next != null) {
			System.out.println("== other app asked: " + next);
		}
	}

	private void print() {
		System.out.println("== " + current.getClass().getName() + (current.isFinishing() ? " (finishing)" : ""));
		texts(current.getWindow().getDecorView(), "  ");
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("  [dialog]");
			texts(dialog.getWindow().getDecorView(), "    ");
		}
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		if (popup != null && popup.isShowing()) {
			System.out.println("  [popup]");
			texts(popup.getContentView(), "    ");
		}
		if (ShadowToast.getTextOfLatestToast() != null) {
			System.out.println("  [toast] " + ShadowToast.getTextOfLatestToast());
		}
	}

	private static void texts(View v, String indent) {
		// A view that is not visible is skipped together with its whole subtree.
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView) {
			TextView t = (TextView) v;
			// A view without an id prints with an empty name.
			String name = v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "";
			// Empty text falls back to the hint, so an empty field still shows what it asks for.
			CharSequence text = t.getText().length() > 0 ? t.getText() : t.getHint();
			if (text != null && text.length() > 0) System.out.println(indent + name + ": " + text);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), indent);
		}
	}

	private void screenshot(File file) throws Exception {
		View root = current.getWindow().getDecorView();
		// Math.max keeps the bitmap at least 1 by 1, since createBitmap rejects zero sizes, as a
		// root that was never laid out would have.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen: " + file);
	}
}
