/*
 * Decides what tapping a resource row does, based on the item's type and svc and on current VPN
 * and RDP state. Taps are ignored in edit mode; otherwise each tap is first recorded as a visit.
 * Type 2 items may go to an SVPN connect, a connect-first dialog or activity dialog 3. Type 1
 * Terminal Service items may first need a config screen or a password dialog. Items that pass
 * every check end in either a storage-permission broadcast for local resources or the provider's
 * visit call.
 */
package com.garsadex.vpn.client.phone.resource;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.vpn.VpnState;
import android.os.Build;
import android.view.View;
import android.widget.AdapterView;

import com.garsadex.vpn.client.phone.R;
import com.garsadex.vpn.client.phone.connection.VpnConnectionManager;
import com.garsadex.vpn.client.rdp.RdpSessionManager;
import com.garsadex.vpn.client.service.config.ClientService;
import com.garsadex.vpn.client.service.data.FavoriteManager;
import com.garsadex.vpn.client.service.config.RdpDesktopItem;
import com.garsadex.vpn.client.service.settings.SettingsStore;
import com.garsadex.vpn.client.service.resource.BaseResource;
import com.garsadex.vpn.client.service.resource.LocalResource;
import com.garsadex.vpn.client.service.resource.PptpResource;
import com.garsadex.vpn.l3vpn.service.SvpnServiceManager;

import java.util.Map;

public class RcListItemClickListener implements AdapterView.OnItemClickListener
{
	final RcListBaseActivity activity;

	public RcListItemClickListener(RcListBaseActivity activity)
	{
		this.activity = activity;
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// Taps do nothing in edit mode, where the row's star toggle handles interaction instead.
		if (activity.contextMenuDisabled)
		{
			return;
		}

		Map item = (Map)parent.getItemAtPosition(position);
		String id2 = (String)item.get("id");
		BaseResource resourceProvider = activity.selectProvider(item);

		int type = Integer.parseInt((String)item.get("type"));
		String svc = item.get("svc").toString().toLowerCase();

		// The visit is recorded before any dialog or early return, so a tap counts even when the
		// resource is not opened.
		FavoriteManager.getInstance().recordVisit(item);

		// vpntype may be null; the comparisons below check for that.
		String vpntype = (String) ClientService.getInstance().getValue(3, "Other.vpntype");

		if (2 == type)
		{
			// On API 14 and above, when checkVpnServiceEnv passes, type 2 items connect through
			// SVPN and skip all PPTP handling.
			if (Build.VERSION.SDK_INT >= 14 && SvpnServiceManager.getInstance().checkVpnServiceEnv())
			{
				activity.connectSVPN(item);
				return;
			}
			else
			{
				// PPTP resource
				boolean pptpConnected = VpnConnectionManager.getInstance().getState() == VpnState.CONNECTED;
				if (!pptpConnected)
				{
					// an enabled pptp setting counts as connected too
					pptpConnected = (Boolean) SettingsStore.getInstance().getValue("pptp_enable",
						Boolean.valueOf(false));
				}

				String msg = null;
				// For web services, the host is remembered and the tip is chosen by vpntype. A
				// vpntype other than PPTP or L2TP leaves msg null.
				if (((PptpResource)resourceProvider).isHttpService(item))
				{
					activity.selectedHostId = id2;
					if (vpntype != null && vpntype.equals(ClientService.VPN_TYPE_PPTP))
					{
						msg = activity.getString(R.string.rcnav_bs_start_pptp_tip);
						activity.getString(R.string.rcnav_start_pptp);
					}
					else if (vpntype != null && vpntype.equals(ClientService.VPN_TYPE_L2TP))
					{
						msg = activity.getString(R.string.rcnav_bs_start_l2tp_tip);
						activity.getString(R.string.rcnav_start_l2tp);
					}
				}
				else
				{
					// A non-web service with a connection already present goes straight to
					// activity dialog 3.
					if (true == pptpConnected)
					{
						activity.showDialog(3);
						return;
					}
					else
					{
						// In the non-web case, "-1" is stored as the selected host instead of the
						// item id.
						activity.selectedHostId = "-1";
						msg = activity.getString(R.string.rcnav_cs_start_pptp_tip);
					}
				}

				// The connect prompt appears only when there is no connection and sFirstRun is
				// false. Otherwise a type 2 item falls through to the visit path below.
				if ((!pptpConnected) && (!RcListBaseActivity.sFirstRun))
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					// The dialog cannot be cancelled. Its Yes button runs ConnectDialogListener,
					// and No only dismisses it.
					builder.setTitle(activity.getString(R.string.rcnav_start_pptp))
					.setMessage(msg)
					.setCancelable(false)
					.setIcon(android.R.drawable.ic_dialog_info)
					.setPositiveButton(activity.getString(R.string.yes),
						new ConnectDialogListener(this))
					.setNegativeButton(activity.getString(R.string.no), null);
					builder.create().show();
					return;
				}
			}
		}

		if (1 == type)
		{
			// Only Terminal Service items get the checks below. Other type-1 services go straight
			// to the visit path.
			if (svc.equals("Terminal Service".toLowerCase()))
			{
				// RDP resource
				SettingsStore settingStore = SettingsStore.getInstance();

				// The current resource is stored before either branch, including the branches that
				// return early.
				settingStore.setCurrentResource(id2);

				// A ranged host with no default config opens the config screen first. Once a
				// default exists, the tap falls through to visit.
				if (BaseResource.isHostRanged(item))
				{
					// RDP ranged host list
                    if(settingStore.getDefaultConfig(id2) == null)
                    {
                        activity.openRemoteConfig(id2);
                        return;
                    }
				}
				else
				{
					// RDP resource

					RdpDesktopItem host = settingStore.getRdpDesktop(id2);

					String savePass = host.getPassword();

					// A password prompt (dialog 4) is needed only when no password is saved and no
					// session to the host's IP is already open.
					if ((savePass == null || savePass.length() == 0)
						&& !RdpSessionManager.getInstance().hasDesktopSession(host.getIp()))
					{
						activity.selectedHostId = id2;
						activity.showDialog(4);
						return;
					}
				}
			}
		}

		// A local resource is not visited when the activity reports that storage permission is
		// missing. A broadcast carrying the permission tip text is sent instead.
		boolean needsPermission = resourceProvider instanceof LocalResource && activity.needsStoragePermission();

		if (needsPermission)
		{
			Intent intent = new Intent();
			intent.setAction("com.garsadex.action.NEEDPERMISSION");
			intent.putExtra("permission_message", activity.getString(R.string.local_sd_permission_tip));
			activity.sendBroadcast(intent);
		}
		else
		{
			resourceProvider.visit(activity, item);
		}
	}
}
