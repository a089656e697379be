/*
 * Receives messages meant for the RDP view activity and maps each what code to an activity call,
 * including the reconnect messages posted by ReconnectTask. Messages are dropped while the help
 * page or program list is shown, when obj is not the activity's current session, or when
 * RdpSessionManager no longer holds a session with that id. Codes not listed are ignored.
 */
package com.garsadex.vpn.client.rdp.phone;

import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.widget.Toast;

import com.garsadex.vpn.client.phone.R;
import com.garsadex.vpn.client.rdp.RdpSessionManager;

class RdpMessageHandler extends Handler {
	final RdpViewActivity activity;

	RdpMessageHandler(RdpViewActivity rdpviewactivity) {
		activity = rdpviewactivity;
	}

	public void handleMessage(Message message) {
		if (activity.isHelpPageShown() || activity.isProgramListShown()
				|| !activity.session.equals(message.obj)
				|| RdpSessionManager.getInstance().getSession(
						activity.session.id) == null)
			return;
		switch (message.what) {
		case 1:
			activity.handleSessionEvent(message.arg1);
			break;
		case 3:
			activity.onPrepareLogout();
			break;
		case 4:
			activity.setKeyboardShown(true);
			break;
		case 5:
			activity.showAlertDialog(R.string.rdp_connect_fail_title,
					R.string.rdp_connect_fail_msg);
			break;
		case 9:
			// For what 9, only arg2 values 1, 2 and 6 refresh the session count.
			if (message.arg2 == 1
					|| message.arg2 == 2
					|| message.arg2 == 6)
				activity.toolBar.refreshSessionCount();
			break;
		default:
			break;
		case 10:
			// arg1 is the ReconnectionTimer mode, and each mode restarts with the other: mode 1
			// leads to startReconnect(2). The finished timer reference is cleared first.
			if (message.arg1 == 1) {
				activity.reconnectTimer = null;
				activity.startReconnect(2);
			} else if (message.arg1 == 2) {
				activity.reconnectTimer = null;
				activity.startReconnect(1);
			}
			break;
		case 6:
			activity.toggleCursorMode();
			break;
		// Vibrates for 50 ms.
		case 8:
			((Vibrator) activity.getSystemService("vibrator")).vibrate(50L);
			break;
		case 31:
			Toast.makeText(activity, R.string.open_camera_albums, 0).show();
			break;
		case 15:
			activity.postDelayedRedraw(message.arg1, true);
			break;
		case 19:
			activity.showOpenDocumentResult(message.arg1, message.arg2);
			break;
		case 20:
			activity.startCamera(message.arg1);
			break;
		case 21:
			activity.startAlbumPick(message.arg1);
			break;
		case 7: {
			// Coordinates arrive in the Bundle under "x" and "y", not in arg1 and arg2.
			int x = message.getData().getInt("x");
			int y = message.getData().getInt("y");
			activity.lightView.show(true, x, y);
			break;
		}
		}
	}
}
