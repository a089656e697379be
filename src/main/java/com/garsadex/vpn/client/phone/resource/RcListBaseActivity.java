/*
 * Base activity for screens that list remote resources: it binds a ListView to an adapter, places
 * asynchronously loaded icons, and routes a chosen host map from FavoriteManager to a provider
 * object picked by the host's type. The RDP, PPTP and web providers are created lazily and cached
 * in fields, so each activity reuses one of each kind. selectedHostId is the shared state that the
 * credential dialog (id 4) and visitSelectedHost read. saveUsernameConfig writes credentials to
 * SettingsStore with the password encrypted. openRemoteConfig chooses a configuration screen from
 * whether the host is ranged and already has stored configs.
 */
package com.garsadex.vpn.client.phone.resource;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.garsadex.vpn.client.phone.R;
import com.garsadex.vpn.client.phone.ResourceTabActivity;
import com.garsadex.vpn.client.phone.setting.RemoteAddHostTipsActivity;
import com.garsadex.vpn.client.phone.setting.RemoteRcConfActivity;
import com.garsadex.vpn.client.phone.setting.RemoteRcConfListActivity;
import com.garsadex.vpn.client.phone.setting.RemoteRcOperation;
import com.garsadex.vpn.client.phone.utils.PermissionUtil;
import com.garsadex.vpn.client.rdp.RdpCallback;
import com.garsadex.vpn.client.service.data.FavoriteManager;
import com.garsadex.vpn.client.service.settings.SettingsStore;
import com.garsadex.vpn.client.service.resource.BaseResource;
import com.garsadex.vpn.client.service.resource.IconListener;
import com.garsadex.vpn.client.service.resource.PptpResource;
import com.garsadex.vpn.client.service.resource.RcResourceHandler;
import com.garsadex.vpn.client.service.resource.RdpResource;
import com.garsadex.vpn.client.service.resource.ResourceIcons;
import com.garsadex.vpn.client.service.utils.PasswordCipher;
import com.garsadex.vpn.client.service.utils.logger.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RcListBaseActivity extends RcBaseActivity implements IconListener {

	private static final String TAG = RcListBaseActivity.class.getSimpleName();

	/**
	 * Current list data; replaced by setupListView and updateItems.
	 */
	private ArrayList items;
	/**
	 * RcListHandler bound to this activity, created in the constructor so it exists before
	 * onCreate.
	 */
	Handler handler;
	private RcListAdapter adapter;

	/**
	 * When true, long-pressing a list row produces no favorite menu entries.
	 */
	public boolean contextMenuDisabled = false;

	/**
	 * Grid-mode containers; onIconLoaded searches them only while gridLayout is visible.
	 */
	protected ScrollLayout scrollLayout = null;
	protected LinearLayout gridLayout = null;

	/**
	 * "-1" marks that no host is selected.
	 */
	String selectedHostId = "-1";

	private ListView listView;
	/**
	 * Sent as the "focusUserName" extra to the next configuration screen and reset after each
	 * launch, so it applies to one launch only.
	 */
	private boolean shouldFocusUserName;
	/**
	 * Icon loader for the list; its listener is cleared and the field released in onDestroy.
	 */
	ResourceIcons listIcons;

	/**
	 * Cached providers handed out by selectProvider; each is created on first need.
	 */
	private BaseResource rdpProvider;
	private BaseResource pptpProvider;
	private BaseResource webProvider;
	protected static boolean sFirstRun = false;

	public RcListBaseActivity() {
		super();
		this.shouldFocusUserName = false;
		this.handler = new RcListHandler(this);
	}

	/**
	 * Returns a new HashMap copied from the host with "username" and "password" set; the caller's
	 * map is left unchanged. Example: {name=A} with u, p gives {name=A, username=u, password=p}.
	 */
	Map withCredentials(Map host, String username, String password) {
		Map map = new HashMap(host);
		map.put("username", username);
		map.put("password", password);
		return map;
	}

	/**
	 * Runs from onPrepareDialog every time dialog 4 is shown: it blanks both fields, titles the
	 * dialog with the host's name and disables OK. If the selected host is not found, the dialog
	 * keeps its previous contents.
	 */
	private void initCredentialDialog(Dialog dialog) {
		Map host = FavoriteManager.getInstance().findResourceById(selectedHostId);
		if (host == null) {
			return;
		}
		EditText username = (EditText) dialog.findViewById(R.id.username);
		EditText password = (EditText) dialog.findViewById(R.id.password);
		username.requestFocus();
		username.setText("");
		password.setText("");
		String hostName = (String) host.get("name");
		String title = getString(R.string.rdp_conf_rdp_username_title, hostName);
		dialog.setTitle(title);
		Button okButton = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
		okButton.setEnabled(false);
	}

	/**
	 * Updates the stored default config for the host with the new user and encrypted password, or
	 * first builds a default RDP config (800x600, automatic resolution) from the host's first
	 * "ips" and "ports" entries. Example: port_from "3389" becomes the integer 3389. The result is
	 * stored under the host's default id and saved.
	 */
	void saveUsernameConfig(String hostId, String username, String password) {
		try {
			SettingsStore store = SettingsStore.getInstance();
			JSONObject settings = store.getDefaultConfig(hostId);
			if (settings == null) {
				Map host = FavoriteManager.getInstance().findResourceById(hostId);
				if (host == null) {
					return;
				}
				// An empty ips or ports list, or a non-numeric port, throws here; the catch below
				// logs it and nothing is stored.
				String hostFrom = (String) ((Map) ((ArrayList) host.get("ips")).get(0)).get("host_from");
				int portFrom = Integer.parseInt((String) ((Map) ((ArrayList) host.get("ports")).get(0)).get("port_from"));

				settings = new JSONObject();
				settings.put("hostName", host.get("name"));
				settings.put("host", hostFrom);
				settings.put("port", portFrom);
				settings.put("domain", "");
				settings.put("width", 800);
				settings.put("height", 600);
				settings.put("autoResolution", true);
				settings.put("arSize", 1);
				settings.put("controlModel", false);
				settings.put("defaultHost", true);
			}
			settings.put("user", username);
			// Only the encrypted form of the password goes into the settings.
			settings.put("pass", PasswordCipher.encrypt(password));
			store.putHost(hostId, store.getDefaultHostId(hostId), settings);
			store.save();
		} catch (Exception e) {
			Log.error(TAG, "Failed saving username configuration.");
		}
	}

	/**
	 * Opens an HTTP-served PPTP-type host in the browser; hosts that are not HTTP services are
	 * left alone. The cast expects a host that selectProvider maps to PptpResource: type 2, or
	 * type 1 with a non-RDP service.
	 */
	void connectSVPN(Map host) {
		PptpResource provider = (PptpResource) selectProvider(host);
		if (provider.isHttpService(host)) {
			BaseResource.isHostRanged(host);
			String url = provider.buildResourceUrl(host);
			BaseResource.openUrl(this, url);
		}
	}

	/**
	 * Returns true when storage access is missing. On Android 11 and later this means all-files
	 * access; on earlier versions it means WRITE_EXTERNAL_STORAGE is still denied.
	 */
	@SuppressLint("NewApi")
	boolean needsStoragePermission() {
		boolean isNeedPerm = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			isNeedPerm = !Environment.isExternalStorageManager();
		} else {
			List<String> permissions = new ArrayList<>();
			permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			List<String> denyPermissions = PermissionUtil.filterDeniedPermissions(permissions, this);
			isNeedPerm = !denyPermissions.isEmpty();
		}
		return isNeedPerm;
	}

	/**
	 * Visits the selected host through its provider; does nothing when no host is selected or the
	 * id is no longer found.
	 */
	void visitSelectedHost() {
		if (selectedHostId != "-1") {
			FavoriteManager favorites = FavoriteManager.getInstance();
			Map host1 = favorites.findResourceById(selectedHostId);
			if (host1 != null) {
				BaseResource provider = selectProvider(host1);
				provider.visit(this, host1);
			}
		}
	}

	/**
	 * Dialog 19 is not handled here, so onCreateDialog passes it to the superclass.
	 */
	void showPptpStartFailed() {
		showDialog(19);
	}

	/**
	 * Built once by onCreateDialog(4); the placeholder title is replaced by initCredentialDialog
	 * each time the dialog is shown. The Cancel button has no listener of its own and simply
	 * dismisses.
	 */
	private Dialog createCredentialDialog() {
		View usernameConfigForm = LayoutInflater.from(this).inflate(R.layout.username_config_dialog, null);
		EditText username = (EditText) usernameConfigForm.findViewById(R.id.username);
		EditText password = (EditText) usernameConfigForm.findViewById(R.id.password);
		CheckBox remember = (CheckBox) usernameConfigForm.findViewById(R.id.remember);

		AlertDialog dialog = new AlertDialog.Builder(this).setTitle("title").setView(usernameConfigForm)
				.setPositiveButton(R.string.ok, new SaveDialogListener(this, username, password, remember))
				.setNegativeButton(R.string.cancel, null).create();

		// A single watcher observes both fields so it can react to changes in either one.
		RequiredFieldWatcher watcher = new RequiredFieldWatcher(this, dialog, username, password);
		username.addTextChangedListener(watcher);
		password.addTextChangedListener(watcher);

		return dialog;
	}

	/**
	 * Maps the host's numeric "type" string to a provider. 2 gives PPTP; 1 gives RDP when
	 * FavoriteManager reports the lowercased "svc" as an RDP service, and PPTP otherwise; 0 gives
	 * the web handler; any other value gives null. Example: type "1" with svc "RDP" is checked as
	 * "rdp". A non-numeric type throws NumberFormatException.
	 */
	public BaseResource selectProvider(Map host) {
		int type = Integer.parseInt((String) host.get("type"));
		String svc = host.get("svc").toString().toLowerCase();
        if (2 == type) {
            pptpProvider = pptpProvider == null ? new PptpResource() : pptpProvider;
            return pptpProvider;
        } else if (1 == type) {
            if (FavoriteManager.getInstance().isRdpService(svc)) {
                if (rdpProvider == null) {
					rdpProvider = new RdpResource();
					// The RDP callback is fetched only once, on first creation, and the cast
					// requires this activity to be hosted inside a ResourceTabActivity.
					RdpCallback callback = ((ResourceTabActivity) getParent()).getRdpCallback();
					((RdpResource) rdpProvider).setRdpCallback(callback);
                }
                return rdpProvider;
            } else {
                pptpProvider = pptpProvider == null ? new PptpResource() : pptpProvider;
                return pptpProvider;
            }
        } else if (type == 0) {
            webProvider = (webProvider == null) ? new RcResourceHandler() : webProvider;
            return webProvider;
        } else {
            return null;
        }
	}

	@Override
	public void onIconLoaded(Drawable icon, int index) {
		ImageView image = null;
		if (gridLayout != null && gridLayout.getVisibility() == View.VISIBLE) {
			// index encodes the page as index / 100 and the position as the remainder
			int distribute = 100;
			// Example: index 203 gives page 2 and position 3, so the grid image tagged "2rc3" is
			// used; the page's GridView is tagged with the Integer 2.
			int curScreen = index / distribute;
			int indexId = index - curScreen * distribute;
			GridView gv = null;
			gv = (GridView) this.scrollLayout.findViewWithTag(curScreen);
			if (gv != null) {
				image = (ImageView) this.scrollLayout.findViewWithTag(curScreen + "rc" + indexId);
			}
		} else if (this.listView.getVisibility() == View.VISIBLE) {
			// In list mode the tag is simply "rc" plus the index, such as "rc5".
			image = (ImageView) this.listView.findViewWithTag("rc" + index);
		}
		if (image != null) {
			image.setImageDrawable(icon);
		}
	}

	/**
	 * Chooses a configuration screen. A ranged host with configs opens the config list; a ranged
	 * host with none opens the add-host tips; an unranged host with none opens the editor in
	 * insert mode; an unranged host with configs opens the editor in update mode on its first
	 * readable config. Data is handed over through static fields on the target classes, so they
	 * must be set before startActivity.
	 */
	public void openRemoteConfig(String hostId) {
		SettingsStore store = SettingsStore.getInstance();
		FavoriteManager favorites = FavoriteManager.getInstance();
		store.prepare(hostId);
		Map host = favorites.findResourceById(hostId);
		if (host == null) {
			return;
		}

		JSONObject hostConfig = store.getHosts(hostId);
		// A host with no stored configs is treated as an empty object, which leads to one of the
		// insert branches.
		if (hostConfig == null) {
			hostConfig = new JSONObject();
		}
		Class clazz = null;
		boolean isHostRanged = BaseResource.isHostRanged(host);
		if (isHostRanged && hostConfig.length() > 0) {
			RemoteRcConfListActivity.hostData = host;
			clazz = RemoteRcConfListActivity.class;
		} else if (isHostRanged && hostConfig.length() == 0) {
			RemoteAddHostTipsActivity.hostTipsData = host;
			RemoteAddHostTipsActivity.operation = RemoteRcOperation.remoteRcOperationInsert;
			RemoteAddHostTipsActivity.settingsJson = null;
			clazz = RemoteAddHostTipsActivity.class;
		} else if (!isHostRanged && hostConfig.length() == 0) {
			RemoteRcConfActivity.hostInfo = host;
			RemoteRcConfActivity.operation = RemoteRcOperation.remoteRcOperationInsert;
			RemoteRcConfActivity.hostConfig = null;
			clazz = RemoteRcConfActivity.class;
		} else if (isHostRanged || hostConfig.length() <= 0) {
			return;
		} else {
			JSONObject settings = null;
			// Takes the first entry, in key iteration order, that parses; an entry that throws
			// JSONException is skipped and the next is tried.
			Iterator iter = hostConfig.keys();
			while (iter.hasNext()) {
				String key = (String) iter.next();
				try {
					JSONObject stored = hostConfig.optJSONObject(key);
					// Works on a copy made by reparsing, so adding "id" and the plain-text
					// password does not touch the stored config.
					JSONObject copy = new JSONObject(stored.toString());
					String password = PasswordCipher.decrypt(copy.optString("pass"));
					copy.put("id", key);
					copy.put("pass", password);
					settings = copy;
					break;
				} catch (JSONException e) {
					continue;
				}
			}
			// If no entry could be read, no screen is opened.
			if (settings == null) {
				return;
			}
			RemoteRcConfActivity.hostInfo = host;
			RemoteRcConfActivity.operation = RemoteRcOperation.remoteRcOperationUpdate;
			RemoteRcConfActivity.hostConfig = settings;
			clazz = RemoteRcConfActivity.class;
		}
		Intent intent = new Intent(this, clazz);
		intent.putExtra("focusUserName", shouldFocusUserName);
		shouldFocusUserName = false;
		startActivity(intent);
	}

	/**
	 * Stores the items even when the layout has no rcListView; in that case no adapter is created
	 * and search results are later ignored.
	 */
	protected void setupListView(ArrayList items) {
		this.items = items;
		listView = (ListView) findViewById(R.id.rcListView);
		if (listView == null) {
			return;
		}
		adapter = new RcListAdapter(this, this, items);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new RcListItemClickListener(this));

		// Registers for long presses so that onCreateContextMenu and onContextItemSelected handle
		// favorites for the rows.
		registerForContextMenu(listView);
	}

	/**
	 * Requires setupListView to have created the adapter first.
	 */
	protected void updateItems(ArrayList items) {
		this.items = items;
		this.adapter.setItems(this.items);
	}

	/**
	 * The resources a search found, shown in the list.
	 */
	public void showSearchResult(ArrayList found) {
		// Results are ignored until setupListView has created the adapter.
		if (adapter != null) {
			updateItems(found);
		}
	}

	/**
	 * Redraws using whatever adapter the list holds now, without changing its data.
	 */
	public void refreshListView() {
		if (null != this.listView) {
			((BaseAdapter) this.listView.getAdapter()).notifyDataSetChanged();
		}
	}

	public ListView getListView() {
		return this.listView;
	}

	/**
	 * Requires a ResourceTabActivity parent; gives it an RcListCallback bound to this activity for
	 * the VPN connection.
	 */
	public void registerTabCallback() {
		ResourceTabActivity tab = (ResourceTabActivity) this.getParent();
		RcListCallback callback = new RcListCallback(this);
		tab.connectVpn(callback);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		FavoriteManager favorites = FavoriteManager.getInstance();
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		ListView list = listView;
		Map host = (Map) list.getItemAtPosition(menuInfo.position);
		if (item.getItemId() == 1) {
			if (favorites.getFavorites().size() >= 64) {
				String tipText = getString(R.string.favorite_limit, Integer.valueOf(64));
				Toast tip = Toast.makeText(this, tipText, Toast.LENGTH_SHORT);
				tip.show();
			} else {
				favorites.addFavorite(host);
				Toast tip = Toast.makeText(this, R.string.favorite_success, Toast.LENGTH_SHORT);
				tip.show();
			}
			return true;
		} else if (item.getItemId() == 2) {
			favorites.removeFavorite(host);
			Toast.makeText(this, R.string.unfavorite_success, Toast.LENGTH_SHORT).show();
			return true;
		} else {
			return super.onContextItemSelected(item);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (contextMenuDisabled) {
			return;
		}
		FavoriteManager favorites = FavoriteManager.getInstance();
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		ListView listView = (ListView) v;
		Map host = (Map) listView.getItemAtPosition(info.position);
		menu.setHeaderTitle((String) host.get("name"));
		int title = R.string.menu_add_favorite;
		int id = 1;
		if (favorites.isFavorite(host)) {
			title = R.string.menu_remove_favorite;
			id = 2;
		}
		menu.add(0, id, 0, title);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result = null;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		switch (id) {
		case 3:
			builder.setTitle(getString(R.string.rcnav_cannot_visit));
			builder.setMessage(R.string.rcnav_cannot_visit_by_browser);
			builder.setPositiveButton(R.string.ok, null);
			result = builder.create();
			break;
		case 4:
			result = createCredentialDialog();
			break;
		default:
			result = super.onCreateDialog(id);
			break;
		}
		return result;
	}

	@Override
	protected void onDestroy() {
		if (refreshTimer != null) {
			refreshTimer.cancel();
			refreshTimer.purge();
			refreshTimer = null;
		}
		if (listIcons != null) {
			listIcons.clearListener();
			listIcons = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case 4:
			initCredentialDialog(dialog);
			break;
		default:
			break;
		}
	}

}
