/*
 * Lists MDM notifications from MdmService and marks each one read when it is opened. onCreate
 * binds the service through SFApplication's context; MdmNotifyServiceConnection,
 * MdmNewNotifyCallback and MdmNotifyHandler each receive this activity. loadNotifications copies
 * the manager's items into notifyItems and posts message 0 to the handler. A tap marks the item
 * read and opens MdmNotificationDetailActivity with its date and message.
 */
package com.garsadex.vpn.client.phone;

import android.app.Activity;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.garsadex.vpn.client.service.manager.SFApplication;
import com.garsadex.vpn.client.service.mdm.IMdmManager;
import com.garsadex.vpn.client.service.mdm.IMdmNewNotifyCallback;
import com.garsadex.vpn.client.service.mdm.MdmNotifyItem;
import com.garsadex.vpn.client.service.mdm.MdmService;
import com.garsadex.vpn.client.service.utils.logger.Log;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class MdmNotificationActivity extends Activity implements AdapterView.OnItemClickListener
{
    IMdmManager mdmManager;
    private MdmNotifyAdapter notifyAdapter;
    /**
     * loadNotifications rebuilds this list, and onItemClick indexes it by list position.
     */
    ArrayList notifyItems = new ArrayList();
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    private Handler handler = new MdmNotifyHandler(this);

    private ServiceConnection serviceConnection = new MdmNotifyServiceConnection(this);

    IMdmNewNotifyCallback newNotifyCallback = new MdmNewNotifyCallback(this);

    /**
     * Needs mdmManager to be set. If it is null or the remote call throws, the error is logged and
     * the old list stays, because the list is cleared only after getNotifyItems returns.
     */
    final void loadNotifications()
    {
        try
        {
            List items = this.mdmManager.getNotifyItems();

            this.notifyItems.clear();
            for (MdmNotifyItem item : (List<MdmNotifyItem>) items)
            {
                Date date = new Date(item.getDate());
                // Each item's millisecond date becomes "yyyy-MM-dd HH:mm" text here, so the detail
                // screen receives a ready string; every row uses the page_item1 icon.
                NotificationItem notifyItm = new NotificationItem(this, item.getId(), R.drawable.page_item1, item.getMessage(), this.dateFormat.format(date), item.getRead());

                this.notifyItems.add(notifyItm);
            }

            // Message 0 goes through the handler instead of touching views here.
            this.handler.sendEmptyMessage(0);
        }
        catch (Exception e)
        {
            Log.e("MdmNotificationActivity", "get notification fail", e);
        }
    }

    /**
     * Uses this activity both as the adapter's context and as the list's click listener.
     */
    final void initNotifyList()
    {
        this.notifyAdapter = new MdmNotifyAdapter(this, this);

        ListView listView = (ListView) findViewById(R.id.notifyList);
        listView.setAdapter(this.notifyAdapter);

        listView.setOnItemClickListener(this);
    }

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mdm_notification);
        setTitle(R.string.mdm_notification);
        SFApplication.getAppContext().bindService(new Intent(SFApplication.getAppContext(), MdmService.class), this.serviceConnection, BIND_AUTO_CREATE);
    }

    /**
     * The new-notification callback is unregistered before unbinding; any error is logged and
     * super.onDestroy still runs.
     */
    public void onDestroy()
    {
        try
        {
            if (this.mdmManager != null)
            {
                this.mdmManager.unregisterNewNotifyCallback(this.newNotifyCallback);
            }
            SFApplication.getAppContext().unbindService(this.serviceConnection);
        }
        catch (Exception e)
        {
            Log.e("MdmNotificationActivity", "unbind mdm service fail", e);
        }

        super.onDestroy();
    }

    public void onItemClick(AdapterView parent, View view, int position, long id)
    {
        // Taps past the end of notifyItems are ignored.
        if (position >= this.notifyItems.size())
        {
            return;
        }

        ImageView imageView = (ImageView) view.findViewById(R.id.notify_item_icon);
        // Clearing the icon's background gives immediate feedback. The item's read flag is set to
        // 1 locally even if the service call below fails.
        imageView.setBackgroundResource(0);

        NotificationItem notifyItem = (NotificationItem) this.notifyItems.get(position);
        notifyItem.read = 1;
        try
        {
            if (this.mdmManager != null)
            {
                this.mdmManager.setNotifyItemRead(notifyItem.id);
            }
        }
        catch (Exception e)
        {
            Log.e("MdmNotificationActivity", "update read state fail", e);
        }

        // These extra keys must match the ones MdmNotificationDetailActivity reads.
        Intent intent = new Intent(this, MdmNotificationDetailActivity.class);
        intent.putExtra("extras.date", notifyItem.date);
        intent.putExtra("extras.message", notifyItem.message);

        startActivity(intent);
    }
}
