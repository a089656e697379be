package com.garsadex.vpn.client.phone;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.garsadex.vpn.client.phone.setting.SettingListActivity;
import com.garsadex.vpn.client.phone.utils.ProcessUtils;
import com.garsadex.vpn.client.service.config.ClientService;
import com.garsadex.vpn.client.service.settings.SettingsStore;
import com.garsadex.vpn.client.service.manager.SFApplication;
import com.garsadex.vpn.client.service.mdm.IMdmManager;
import com.garsadex.vpn.client.service.mdm.IMdmUnreadCallback;
import com.garsadex.vpn.client.service.mdm.MdmService;
import com.garsadex.vpn.client.service.utils.PasswordCipher;
import com.garsadex.vpn.client.service.utils.logger.Log;
import com.garsadex.vpn.client.service.work.ClientTypeHolder;

import java.util.ArrayList;
import java.util.Iterator;

public class AboutActivity
        extends Activity
        implements AdapterView.OnItemClickListener
{
    public static boolean pendingRefresh = false;
    private ArrayList itemList;
    private AboutListAdapter adapter;
    private AboutMessageHandler handler;
    private boolean isTopLevel = false;

    IMdmManager mdmManager;

    private ServiceConnection mdmConnection = new ServiceConnection()
    {
        public void onServiceDisconnected(ComponentName componentName)
        {
            mdmManager = null;
        }

        public void onServiceConnected(ComponentName componentName, IBinder binder)
        {
            mdmManager = IMdmManager.Stub.asInterface(binder);
            try {
                if (mdmManager != null)
                    mdmManager.registerUnreadCallback(unreadCallback);
            } catch (Exception e) {
                Log.error("AboutActivity", "start MDM Notification Activity fail", e);
            }
        }
    };
    IMdmUnreadCallback unreadCallback = new IMdmUnreadCallback.Stub()
    {
        public void onUnreadCountChanged(final int count)
                throws RemoteException
        {
            Log.info("AboutActivity", "unread count changed : " + count);
            sendUnreadCount(count);
        }
    };

    final void returnToTabHost() {
        ((ResourceTabActivity)getParent()).showDefaultTab();
    }

    final void setBadgeCount(TextView badgeView, int badgeCount)
    {
        if (badgeView == null)
        {
            return;
        }

        if (badgeCount > 0)
        {
            badgeView.setVisibility(View.VISIBLE);
            badgeView.setText(String.valueOf(badgeCount));
        }
        else
        {
            badgeView.setVisibility(View.INVISIBLE);
        }
    }

    final void sendUnreadCount(final int count)
    {
        Message msg = new Message();
        msg.what = 0;
        msg.arg1 = count;
        handler.sendMessage(msg);
    }

    final void updateNotificationCount(final int unreadCount)
    {
        if (itemList == null)
        {
            return;
        }

        Iterator iter = itemList.iterator();
        while (iter.hasNext())
        {
            AboutItemHolder holder = (AboutItemHolder)iter.next();
            if (holder.iconRes == R.drawable.about_notification)
            {
                holder.badgeCount = unreadCount;
                setBadgeCount(holder.textView, holder.badgeCount);
                break;
            }
        }
    }

    public void openStrategy(final int strategyCode)
    {
        Intent intent = new Intent(this, SettingListActivity.class);
        intent.putExtra("strategyFlag", true);
        intent.putExtra("strategyCode", strategyCode);
        startActivity(intent);
    }

    @Override
    public void onBackPressed()
    {
        if (isTopLevel)
            finish();
        else {
            ((ResourceTabActivity) getParent()).handleExitRequest();
        }
    }

    public void onCreate(Bundle bundle)
    {
        boolean fromMenu = ((Boolean) SettingsStore.getInstance().get("from_menu", Boolean.valueOf(false))).booleanValue();
        if ((!fromMenu) && ((PasswordCipher.hasCrashed()) || (ClientService.getInstance().isProcessRestarted())))
        {
            super.onCreate(null);
            Log.warn( "AboutActivity", "EC has crash. so restart");
            ProcessUtils.openWelcomeActivity(this);
            return;
        }

        super.onCreate(bundle);
        if ((!fromMenu) && (ClientService.getInstance().isProcessRestarted()))
        {
            Intent intent = new Intent(this, ConnectActivity.class);
            intent.setFlags(67108864);
            startActivity(intent);
            return;
        }
        this.isTopLevel = (!isChild());

        Window w = getWindow();
        w.requestFeature( Window.FEATURE_NO_TITLE );
        w.setBackgroundDrawableResource(R.drawable.bg_white);
        setContentView(R.layout.about);
        if ( !this.isTopLevel ) {
            findViewById(R.id.fake_title).setVisibility(View.GONE);
        }

        this.itemList = new ArrayList();
        this.adapter = new AboutListAdapter(this, this, this.itemList);
        if (SettingsStore.getInstance().isSimpleMode()) {
            this.itemList.add(new AboutItemHolder(this, R.drawable.about_version, R.string.about, -1, 4));
        }
        else {
            if (!this.isTopLevel) {
                if (!ClientTypeHolder.getInstance().isMdmDisabled()) {
                    this.itemList.add(new AboutItemHolder(this, R.drawable.about_notification, R.string.mdm_notification, -1, 0));
                    this.mdmConnection = new AboutServiceConnection(this);
                    SFApplication.getAppContext().bindService(new Intent(SFApplication.getAppContext(), MdmService.class), this.mdmConnection, BIND_AUTO_CREATE);
                }

                this.itemList.add(new AboutItemHolder(this, R.drawable.about_custom, R.string.tab_settings, -1, 1));

                if (!ClientTypeHolder.getInstance().isMdmDisabled()) {
                    this.itemList.add(new AboutItemHolder(this, R.drawable.about_device_policy, R.string.mdm_device_policy, -1, 2));
                    this.itemList.add(new AboutItemHolder(this, R.drawable.about_service, R.string.rcnav_status, -1, 3));
                }
            }

            this.itemList.add(new AboutItemHolder(this, R.drawable.about_version, R.string.about, -1, 4));
            this.itemList.add(new AboutItemHolder(this, R.drawable.about_log, R.string.log_title, -1, 5));
        }

        final ListView listView = (ListView)findViewById(R.id.aboutList);
        listView.setAdapter(this.adapter);
        listView.setOnItemClickListener(this);

        this.handler = new AboutMessageHandler(this);
    }

    protected void onDestroy()
    {
        try
        {
            if (this.mdmManager != null) {
                this.mdmManager.unregisterUnreadCallback(this.unreadCallback);
            }
            SFApplication.getAppContext().unbindService(this.mdmConnection);
        }
        catch (Exception e) {
            Log.error("AboutActivity", "unbind mdm service fail", e);
        }

        super.onDestroy();
    }

    public void onItemClick(AdapterView parent, View view, int pos, long id)
    {
        Intent intent;
        if (SettingsStore.getInstance().isSimpleMode()) {
            intent = new Intent(this, CopyrightActivity.class);
            startActivity(intent);
        }
        else {
            AboutItemHolder holder = this.adapter.getItemAt(pos);
            if ((ClientService.getInstance().isRestricted()) && ((holder.itemType == 0) || (holder.itemType == 2) || (holder.itemType == 3))) {
                return;
            }

            switch (holder.itemType)
            {
                case 0:
                    intent = new Intent(this, MdmNotificationActivity.class);
                    break;
                case 1:
                    intent = new Intent(this, SettingListActivity.class);
                    break;
                case 2:
                    intent = new Intent(this, MdmDevicePolicyActivity.class);
                    break;
                case 3:
                    intent = new Intent(this, ServiceStatusActivity.class);
                    break;
                case 4:
                    intent = new Intent(this, CopyrightActivity.class);
                    break;
                case 5:
                    intent = new Intent(this, LogActivity.class);
                    break;
                default:
                    return;
            }

            startActivity(intent);
        }
    }

    protected void onResume()
    {
        super.onResume();

        setTitle(R.string.tab_more);

        if (pendingRefresh) {
            new Handler().postDelayed(new AboutRefreshRunnable(this), 200L);
            pendingRefresh = false;
        }
    }


}
