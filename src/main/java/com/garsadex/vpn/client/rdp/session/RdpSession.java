package com.garsadex.vpn.client.rdp.session;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import com.garsadex.vpn.client.rdp.RdpServerAddressProvider;
import com.garsadex.vpn.rdp.proto.Options;
import com.garsadex.vpn.rdp.proto.RdpException;
import com.garsadex.vpn.rdp.proto.RdpProtocol;

import java.util.HashMap;
import java.util.Map;

/**
 * One remote desktop session. It starts connecting when it is built, and passes the engine's
 * events on the main thread to the handlers added for it: message 1 for session events (arg1
 * the event code, data the visit bundle), message 9 for program events (arg1 the program id,
 * arg2 the event). State bits: 0x10000000 connected, 0x20000000 disconnected, 0x40000000 failed.
 */
public class RdpSession implements RdpProtocol.EventListener {
	/** Set by the manager to the creation time; the key of the session map. */
	public long id = 0;

	private final Bundle params;
	private final RdpProtocol client;
	private final RdpInputSender view;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	/** One handler per event type: 1 the RDP view, 2 the program list, 4 the manager. */
	private final Map<Integer, Handler> handlers = new HashMap<Integer, Handler>();
	private int state = 0;
	private boolean active = false;
	private boolean landscape = true;
	private boolean switchingOrientation = false;

	public RdpSession(RdpServerAddressProvider provider, Bundle bundle) throws RdpException {
		String ip = bundle.getString("ip");
		if (ip == null || ip.length() == 0) {
			throw new RdpException("no host for resource " + bundle.getInt("rcid"));
		}
		this.params = new Bundle(bundle);
		Options options = new Options(bundle);
		client = new RdpProtocol(options, this);
		landscape = options.width >= options.height;
		view = new RdpInputSender(provider.getContext(), this);
		connect();
	}

	public synchronized int getState() {
		return state;
	}

	public void connect() {
		synchronized (this) {
			state = 0;
		}
		client.connect();
	}

	/** Drops the connection and connects again after delay milliseconds. */
	public void restart(int delay) {
		client.disconnect();
		synchronized (this) {
			state = 0;
		}
		mainHandler.postDelayed(new Runnable() {
			public void run() {
				connect();
			}
		}, delay);
	}

	public void close() {
		active = false;
		client.disconnect();
		synchronized (handlers) {
			handlers.clear();
		}
		mainHandler.removeCallbacksAndMessages(null);
	}

	public void activate() {
		active = true;
	}

	public void deactivate() {
		active = false;
	}

	public boolean isActive() {
		return active;
	}

	/** Redraws the view after panels that covered it are gone. */
	public void resume() {
		view.postInvalidate();
	}

	public void addHandler(int type, Handler handler) {
		synchronized (handlers) {
			handlers.put(type, handler);
		}
	}

	public void removeHandler(int type, Handler handler) {
		synchronized (handlers) {
			if (handlers.get(type) == handler) {
				handlers.remove(type);
			}
		}
	}

	public Options getOptions() {
		return client.getSessionInfo().options;
	}

	public RdpProtocol getClient() {
		return client;
	}

	public RdpInputSender getView() {
		return view;
	}

	/** The cursor or magnifier shown above the view; null without a cursor mode. */
	public View getCursorView() {
		return view.getCursorView();
	}

	/** A session the server keeps for a retain time can be connected again to the same desktop. */
	public boolean isReconnectable() {
		return params.getInt("retaintime", 0) > 0;
	}

	public boolean isLandscape() {
		return landscape;
	}

	public boolean isAutoRotate() {
		return params.getBoolean("autorotate", false);
	}

	public boolean isSwitchingOrientation() {
		return switchingOrientation;
	}

	/** Swaps the desktop's width and height and connects again in the other orientation. */
	public void beginOrientationSwitch() {
		Options options = getOptions();
		int width = options.width;
		options.width = options.height;
		options.height = width;
		landscape = !landscape;
		switchingOrientation = true;
		restart(0);
	}

	public boolean isVirtualDesktop() {
		return getOptions().rcType == 4 || params.getBoolean("pretend_rc", false);
	}

	public boolean hasServerId() {
		return getOptions().serverId != 0;
	}

	public void sendInputEvent(int type, int flags, int code) {
		client.sendInput(type, flags, code);
	}

	@Override
	public void onSessionEvent(final int event) {
		mainHandler.post(new Runnable() {
			public void run() {
				handleSessionEvent(event);
			}
		});
	}

	@Override
	public void onProgramEvent(final long programId, final int event) {
		mainHandler.post(new Runnable() {
			public void run() {
				dispatch(9, (int) programId, event, null);
			}
		});
	}

	/**
	 * A dropped reconnectable session reports 0x20000001 and connects again; a failure during an
	 * orientation switch reports 0x40000002.
	 */
	private void handleSessionEvent(int event) {
		int code = event;
		synchronized (this) {
			state = event;
		}
		if (event == RdpProtocol.CONNECTED) {
			switchingOrientation = false;
		} else if (event == RdpProtocol.FAILED && switchingOrientation) {
			switchingOrientation = false;
			code = RdpProtocol.FAILED | 2;
		} else if (event == RdpProtocol.DISCONNECTED && isReconnectable()) {
			code = RdpProtocol.DISCONNECTED | 1;
			client.connect();
		}
		dispatch(1, code, 0, new Bundle(params));
	}

	private void dispatch(int what, int arg1, int arg2, Bundle data) {
		Handler[] targets;
		synchronized (handlers) {
			targets = handlers.values().toArray(new Handler[0]);
		}
		for (Handler handler : targets) {
			Message msg = handler.obtainMessage(what, arg1, arg2, this);
			if (data != null) {
				msg.setData(new Bundle(data));
			}
			handler.sendMessage(msg);
		}
	}
}
