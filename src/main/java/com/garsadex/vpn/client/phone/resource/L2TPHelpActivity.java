/*
 * Shows help for setting up an L2TP VPN connection. It fills in the server address and, when no
 * password is stored, the user name and the tunnel password, then wires the help, copy, done and
 * settings buttons to their listeners.
 */
package com.garsadex.vpn.client.phone.resource;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.garsadex.vpn.client.phone.R;
import com.garsadex.vpn.client.service.config.ClientService;
import com.garsadex.vpn.client.service.settings.SettingsStore;
import com.garsadex.vpn.client.service.resource.PptpResource;
import com.garsadex.vpn.client.service.utils.PasswordCipher;
import com.garsadex.vpn.client.service.utils.TextUtil;

public class L2TPHelpActivity extends Activity
{
    /**
     * Set to 0 in onCreate and read through getState.
     */
    int state;

    public int getState()
    {
        return state;
    }


    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.l2tp_help);

        setTitle(R.string.l2tp_need_l2tp);

        state = 0;

        final PptpResource resource = new PptpResource();

        String server = ClientService.getInstance().getServerInfo().getAddress();
        final String userName = (String)SettingsStore.getInstance().getValue("settings.userName");
        String password = (String)SettingsStore.getInstance().getValue("settings.password");
        // The decrypted password is used only to test whether one is stored.
        password = PasswordCipher.decrypt(password);
        // The tunnel password as text, shown below and handed to the copy button.
        final String text = TextUtil.toText( ClientService.getInstance().getTunnelPassword() );

        // 设置VPN 服务器
        ((TextView)findViewById(R.id.text_server)).setText(server);

        // The user name and tunnel password are filled in only when the stored password is null or
        // empty; otherwise those fields are left unset.
        if(null == password || password.length() == 0)
        {
            ((TextView)findViewById(R.id.text_username)).setText(userName);
            ((TextView)findViewById(R.id.text_password)).setText(text);
        }


        // The PptpResource created above is given to the help button's listener.
        findViewById(R.id.btn_help).setOnClickListener(new HelpConnectClickListener(this, resource));

        findViewById(R.id.btn_copy).setOnClickListener(new CopyTextClickListener(this, text));

        findViewById(R.id.btn_done).setOnClickListener(new CloseHelpClickListener(this));

        findViewById(R.id.btn_config).setOnClickListener(new VpnSettingsClickListener2(this));

    }

}
