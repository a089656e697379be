package com.garsadex.vpn.client.service.work;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.garsadex.vpn.client.service.data.FavoriteManager;
import com.garsadex.vpn.client.service.settings.SettingsStore;
import com.garsadex.vpn.client.service.utils.logger.Log;
import com.garsadex.vpn.client.service.utils.network.HttpConnect;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Loads the user's resource list from the gateway on the ServiceWorker thread and tells the
 * listeners (the resource screens, the RDP sessions) on the main thread what changed.
 */
public class TaskScheduler {

	private static final String TAG = "TaskScheduler";
	/** The gateway's resource list of the logged-in user (the session cookie TWFID). */
	private static final String RESOURCE_LIST_PATH = "/por/rclist.csp";

	private static TaskScheduler instance = null;

	private final CopyOnWriteArrayList<ResourceListener> listeners = new CopyOnWriteArrayList<ResourceListener>();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	public static synchronized TaskScheduler getInstance(Context context) {
		if (instance == null) {
			instance = new TaskScheduler();
		}
		return instance;
	}

	/**
	 * Starts the scheduler: when a session is open (the process came back behind a logged-in
	 * screen), the resource list is loaded again.
	 */
	public void start() {
		ServiceWorker.init(null);
		Boolean loggedOut = (Boolean) SettingsStore.getInstance().get("twfid.logout", true);
		if (!loggedOut.booleanValue()) {
			refreshResources();
		}
	}

	/**
	 * Whether the work component the client runs in is installed. The phone client runs on its
	 * own (see ClientTypeHolder), so there is nothing more to install.
	 */
	public boolean isInstalled() {
		return true;
	}

	public void addListener(ResourceListener listener) {
		listeners.addIfAbsent(listener);
	}

	public void removeListener(ResourceListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Brings the kept copies of resources (favourites, history) up to date with the resource
	 * list loaded last: each entry takes the current values of the resource with its id.
	 */
	public void updateFromResources(List items) {
		FavoriteManager manager = FavoriteManager.getInstance();
		for (Object item : items) {
			Map entry = (Map) item;
			Object id = entry.get("id");
			Map current = id == null ? null : manager.findResourceById(id.toString());
			if (current != null && current != entry) {
				entry.putAll(current);
			}
		}
	}

	/**
	 * Requests the resource list again; the listeners get EVENT_RES_CHANGED once it is loaded.
	 */
	public void refreshResources() {
		ServiceWorker.post(new Runnable() {
			@Override
			public void run() {
				if (requestResources()) {
					notifyListeners(ResourceEvent.EVENT_RES_CHANGED);
				}
			}
		});
	}

	private boolean requestResources() {
		SettingsStore settings = SettingsStore.getInstance();
		Object host = settings.get("global_host");
		if (host == null) {
			return false;
		}
		HttpConnect conn = new HttpConnect();
		conn.addRequestHeader("Cookie", "TWFID=" + settings.get("twfid.twfid"));
		try {
			String reply = conn.requestStringWithURL(host + RESOURCE_LIST_PATH, null, "POST", "");
			if (reply != null && FavoriteManager.getInstance().loadResources(reply)) {
				return true;
			}
			Log.error(TAG, "bad resource list reply");
		} catch (Exception e) {
			Log.error(TAG, "request resource list fail", e);
		}
		return false;
	}

	private void notifyListeners(final ResourceEvent event) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				for (ResourceListener listener : listeners) {
					listener.onResourceEvent(event);
				}
			}
		});
	}
}
