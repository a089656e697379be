/*
 * Lists the saved remote-desktop hosts of the resource given in the static hostData and lets the
 * user connect, add, edit or delete them. loadHostList rebuilds hostList from SettingsStore on
 * every onResume, and the list adapter shares that list. Add and edit hand their data to the next
 * screen through its static fields before starting it. Tapping a row marks that host as the
 * default in SettingsStore only while an RdpResource visit starts, then restores the previous
 * flags without saving.
 */
package com.garsadex.vpn.client.phone.setting;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.garsadex.vpn.client.phone.R;
import com.garsadex.vpn.client.phone.ResourceTabActivity;
import com.garsadex.vpn.client.phone.resource.BaseActivity;
import com.garsadex.vpn.client.service.config.ClientService;
import com.garsadex.vpn.client.service.settings.SettingsStore;
import com.garsadex.vpn.client.service.resource.RdpResource;
import com.garsadex.vpn.client.service.utils.PasswordCipher;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 远程连接历史列表界面
 */
public class RemoteRcConfListActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    /**
     * 主机信息
     */
    public static Map hostData;

    /**
     * 主机历史列表内容
     */
    ArrayList hostList = new ArrayList();

    /**
     * 列表视图
     */
    private ListView hostListView;
    
    /**
     * 记录当前选中的历史主机记录的Json
     */
    JSONObject selectedHost;

    /**
     * 从配置中加载主机列表
     */
    private void loadHostList() {

        // host list的来源配置文件
        hostList.clear();

        SettingsStore settingsStore = SettingsStore.getInstance();
        // Hosts are keyed by id under hostData's id; a null result is treated as empty.
        JSONObject hosts = settingsStore.getHosts((String) hostData.get("id"));

        hosts = (hosts == null) ? new JSONObject() : hosts;

        for (Iterator ite = hosts.keys(); ite.hasNext();) {
            try {
                String hostId = (String) ite.next();
                JSONObject host = hosts.optJSONObject(hostId);

                // Parsing from toString gives a separate object, so the id and plain password
                // added below do not go into the object returned by getHosts.
                JSONObject hostItem = new JSONObject(host.toString());

                // List entries carry the decrypted password, while the stored form stays
                // encrypted.
                String plainPassword = PasswordCipher.decrypt(hostItem.optString("pass"));

                // The storage key is added as "id" so that edit and delete can find the entry
                // again.
                hostItem.put("id", hostId);
                hostItem.put("pass", plainPassword);

                // 添加bean到对应的列表中去
                hostList.add(hostItem);
            } catch (JSONException e) {
            }
        }
    }

    /**
     * 列表中点击添加后进行的处理
     */
    final void startAddHost() {
        // 判断是否还能继续添加
        if (hostList.size() >= 8) {
            // With eight hosts already listed, a ninth add is refused.
            showErrorDialog(this, R.string.rdp_conf_error_count_over_limit);
            return;
        }

        // 跳转到对应的界面
        RemoteAddHostTipsActivity.hostTipsData = hostData;
        RemoteAddHostTipsActivity.operation = RemoteRcOperation.remoteRcOperationInsert;
        // The operation is Insert and settingsJson is null, so the add flow starts with no
        // existing config.
        RemoteAddHostTipsActivity.settingsJson = null;

        startActivity(new Intent(this, RemoteAddHostTipsActivity.class));

    }

    /**
     * 编辑主机信息
     */
    final void startEditHost() {
        RemoteRcConfActivity.hostInfo = hostData;
        RemoteRcConfActivity.operation = RemoteRcOperation.remoteRcOperationUpdate;
        // Uses the selectedHost field as the config to edit; with Update, RemoteRcConfActivity
        // saves back under that entry's "id".
        RemoteRcConfActivity.hostConfig = selectedHost;

        startActivity(new Intent(this, RemoteRcConfActivity.class));
    }

    /**
     * 删除选中的主机信息
     */
    final void deleteSelectedHost() {
        SettingsStore settingsStore = SettingsStore.getInstance();
        // Removes the entry by the "id" key that loadHostList added, then saves and reloads so the
        // list drops it.
        settingsStore.removeHost((String) hostData.get("id"), (String) selectedHost.opt("id"));
        settingsStore.save();

        reloadHostList();
    }

    /**
     * UI显示控件
     */    
    protected void initViews()  {
        hostListView = (ListView) findViewById(R.id.remoteRcCfgListView);
        // The adapter shares hostList, and reloadHostList refreshes it in place.
        hostListView.setAdapter(new RemoteRcConfListAdapter(this, this, hostList)); // Adapter
        hostListView.setOnItemClickListener(this);

        View addHostBtn = findViewById(R.id.remoteRcCfgAddHost);
        addHostBtn.setOnClickListener(new RemoteRcConfRefreshClickListener(this));
    }

    /**
     * 当资源发生变化后，需要更新
     * 
     */
    protected void reloadHostList()  {
        loadHostList();

        RemoteRcConfListAdapter adapter = (RemoteRcConfListAdapter) hostListView.getAdapter();
        // Passes the same hostList the adapter already holds, then notifies it to redraw.
        adapter.setItems(hostList);
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (ClientService.getInstance().isExiting()) {
            return;
        }

        // hostData must be set before this activity starts; its name becomes the title.
        setTitle((String) hostData.get("name"));
        getWindow().setBackgroundDrawableResource(R.drawable.bg_white);
        setContentView(R.layout.remote_rc_conf_list);

        // 注册事件
        initViews();
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog = null;

        AlertDialog.Builder builder = new AlertDialog.Builder(RemoteRcConfListActivity.this);

        switch (id) {
        // Dialog id 1 offers edit and delete, in that order; the chosen index goes to
        // RemoteRcConfListClickListener.
        case 1:
            CharSequence[] items = {getResources().getString(R.string.edit),
                    getResources().getString(R.string.delete) };
            builder.setTitle(R.string.rdp_host);
            builder.setItems(items, new RemoteRcConfListClickListener(this));

            dialog = builder.create();

            break;
        default:
            return super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    public void onItemClick(AdapterView parent, View v, int position, long id) {

        // This local variable is separate from the selectedHost field that edit and delete use.
        JSONObject selectedHost = null;

        try {
            selectedHost = (JSONObject) parent.getItemAtPosition(position);
            
            RdpResource resource = new RdpResource();
            // The parent must be a ResourceTabActivity, which supplies the callback.
            ResourceTabActivity tabActivity = ((ResourceTabActivity) getParent());
            resource.setRdpCallback(tabActivity.getRdpCallback());
            
            // 修改配置文件
            SettingsStore settingsStore = SettingsStore.getInstance();
            String userId = (String) hostData.get("id");
            JSONObject hosts = settingsStore.getHosts(userId);
            
            if (hosts == null) {
                return;
            }
            
            String hostId = selectedHost.optString("id");
            // The stored entry is copied so its flag can be changed on a separate object before
            // putHost.
            String hostJson = hosts.opt(hostId).toString();
            JSONObject hostItem = new JSONObject(hostJson);
            
            String autoDefaultHostId = settingsStore.getDefaultHostId(userId);
            JSONObject autoDefaultHostItem = null;
            
            // 系统自动指定的默认主机
            if (autoDefaultHostId != null) {
                // Example: with host A as default and host B tapped, A is set false and B true for
                // the visit, then B goes back to false and A to true. If A itself is tapped, the
                // last write sets it true again.
                String defaultHostJson = hosts.opt(autoDefaultHostId).toString();
                autoDefaultHostItem = new JSONObject(defaultHostJson);
                autoDefaultHostItem.put("defaultHost", false);
                
                settingsStore.putHost(userId, autoDefaultHostId, autoDefaultHostItem);
            }
            
            // The tapped host is the default only while visit runs. Afterwards it is reset to
            // false whatever its earlier value, and save is never called here.
            hostItem.put("defaultHost", true);
            settingsStore.putHost(userId, hostId, hostItem);

            resource.visit(this, hostData);
            
            // 恢复记录，文件不更新
            hostItem.put("defaultHost", false);
            settingsStore.putHost(userId, hostId, hostItem);
            
            if (autoDefaultHostId != null) {
                autoDefaultHostItem.put("defaultHost", true);
                settingsStore.putHost(userId, autoDefaultHostId, autoDefaultHostItem);
            }
            
            // 关闭当前的history activity.
            finish();
        } catch (JSONException e) {
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading here picks up changes made on the add and edit screens when the user returns.
        reloadHostList();
    }
}
