/*
 * Shows a list of host and port ranges for one remote resource, read from static fields that must
 * be set before the activity starts. onCreate sets the title from the "name" entry and hands the
 * next button to a click listener. onResume fills the text view by passing the output of
 * formatHostList into a string resource template.
 */
package com.garsadex.vpn.client.phone.setting;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.garsadex.vpn.client.phone.R;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

/**
 * 为远程应用授权主机提示的Activity
 * 其中一些参数从静态变量中读取。
 */
public class RemoteAddHostTipsActivity extends Activity {
    
    /**
     * 远程应用资源的名称及IP/Port信息
     */
    public static Map hostTipsData;
    
    public static RemoteRcOperation operation;
    
    public static JSONObject settingsJson;
    
    /**
     * 返回一段截断的IP/端口资源列表（最多30条，超出时以"..."结尾）。
     * @return 格式化的IP/端口资源列表。
     */
    private String formatHostList() {
        // Entry i of "ips" (with host_from and host_to) is paired with entry i of "ports" (with
        // port_from and port_to), so ports needs at least as many entries as the ips that are
        // read.
        ArrayList ips = (ArrayList) hostTipsData.get("ips");
        ArrayList ports = (ArrayList) hostTipsData.get("ports");
        ArrayList list = new ArrayList();
        
        for (int i = 0; i < ips.size() && i < 30; i++) {
            Map json1 = (Map) ips.get(i);
            Map json2 = (Map) ports.get(i);
            // For example, hosts A and B with ports 80 and 90 give the line "A - B/80:90".
            String tips = String.format("%s - %s/%s:%s", json1.get("host_from"), json1.get("host_to"), json2.get("port_from"), json2.get("port_to"));
            list.add(tips);
        }
        
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            builder.append((String) list.get(i));
            // Lines are joined by newlines, and the last line gets none. "..." is appended to the
            // last line only when entries were dropped: 35 ips yield 30 lines, and the thirtieth
            // ends in "...". An empty ips list gives an empty string.
            builder.append(i == list.size() - 1 ? (list.size() < ips.size() ? "..." : "") : "\n");
        }
        
        return builder.toString();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Without data, the activity's default title stays.
        if (hostTipsData != null) {
            setTitle((CharSequence) hostTipsData.get("name"));
        }
        
        setContentView(R.layout.remote_add_host_tips);
        View nextButton = findViewById(R.id.btn_next);
        
        nextButton.setOnClickListener(new RemoteAddHostTipsClickListener(this));
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // The text is rebuilt on every resume, so changes to hostTipsData made while the screen
        // was hidden appear when it returns.
        if (hostTipsData != null) {
            ((TextView) findViewById(R.id.text)).setText(this.getString(R.string.rdp_add_host_tips, formatHostList()));
        }
    }
    
}
