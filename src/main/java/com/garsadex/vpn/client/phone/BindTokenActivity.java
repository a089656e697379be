/*
 * Runs the token-binding screen. It builds an otpauth TOTP URI from the intent extras, then lets
 * the user either open an authenticator app with that URI or switch to a view that shows the
 * account and secret for manual entry. The outcome goes back to the caller as RESULT_OK or
 * RESULT_CANCELED. Before any of this, onCreate checks the from_menu setting and the crash and
 * restart state, and may open the welcome screen or ConnectActivity instead. bindState makes the
 * authenticator button work in two steps: the first press launches the app, the second finishes
 * with success.
 */
package com.garsadex.vpn.client.phone;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsadex.vpn.client.phone.resource.BaseActivity;
import com.garsadex.vpn.client.phone.utils.ProcessUtils;
import com.garsadex.vpn.client.service.config.ClientService;
import com.garsadex.vpn.client.service.settings.SettingsStore;
import com.garsadex.vpn.client.service.utils.PasswordCipher;
import com.garsadex.vpn.client.service.utils.logger.Log;

public class BindTokenActivity extends BaseActivity implements View.OnClickListener{
	
	private static final String TAG = "BindTokenActivity";
	
	private LinearLayout googleBindView;
	
	private LinearLayout othersBindView;
	
	private TextView otherAccountView;
	
	private TextView otherPwdView;
	
	private Button googleBindedButton;
	
	private Button otherBindedButton;
	
	private TextView bindWaySwitch;
	
	private ImageView bindBackButton;
	
	private String userName;
	
	private String secret;
	
	private String otpAuthUri;
	
	/**
	 * This is 0 until an authenticator app has been launched and 1 afterwards, which decides what
	 * the next press of the authenticator button does.
	 */
	private int bindState = 0;
	
	/**
	 * Holds the most recently shown dialog, and each call to showBindDialog replaces it.
	 */
	Dialog dialog2 = null;
	
	private void readTokenExtras() {
		Intent intent =this.getIntent();
		userName=intent.getStringExtra("user");
		secret=intent.getStringExtra("secret");
		String algorithm = intent.getStringExtra("algorithm");
		String digits = intent.getStringExtra("digits");
		String period = intent.getStringExtra("period");
		String issuer = intent.getStringExtra("issuer");
		// Only the user name and the issuer are URI-encoded; the other extras go in as given, so a
		// missing extra appears as the text "null". For example, the user "a b" becomes "a%20b".
		otpAuthUri = String.format("otpauth://totp/%s?secret=%s&algorithm=%s&digits=%s&period=%s", Uri.encode(userName), secret, algorithm, digits, period);
		// The issuer parameter is appended only when the extra is non-empty.
		if(!TextUtils.isEmpty(issuer))
		{
			otpAuthUri = otpAuthUri + "&issuer=" + Uri.encode(issuer);
		}else
		{
			Log.info(TAG, "issuer is null!");
		}
	}
	
    /**
     * An icon of 0 means no icon is set. The same click listener, which may be null, is also
     * wrapped in a CancelDialogListener, so cancelling the dialog goes through it too.
     */
    private void showBindDialog(CharSequence title, CharSequence message, int icon, DialogInterface.OnClickListener clickListener) {
    	 AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(title).setMessage(message).setPositiveButton(R.string.ok, clickListener);
         if(icon!= 0)
        	 builder.setIcon(icon);
         dialog2 = builder.create();
         dialog2.setOnCancelListener(new CancelDialogListener(this, clickListener));
         dialog2.show();
     }
	
    private void finishWithResult(boolean successed) {
    	this.setResult(successed? android.app.Activity.RESULT_OK: android.app.Activity.RESULT_CANCELED);
    	this.finish();
    }
    
	private void initViews() {
		googleBindView = (LinearLayout) findViewById(R.id.google_bind_view);
		othersBindView = (LinearLayout) findViewById(R.id.others_bind_view);
		googleBindedButton = (Button) findViewById(R.id.google_binded);
		otherBindedButton = (Button) findViewById(R.id.other_binded);
		bindWaySwitch = (TextView) findViewById(R.id.bind_way_switch);
		otherAccountView = (TextView) findViewById(R.id.other_account_content);
		otherPwdView = (TextView) findViewById(R.id.other_pwd_content);
		bindBackButton = (ImageView)findViewById(R.id.bind_back);
		
		googleBindedButton.setOnClickListener(this);
		otherBindedButton.setOnClickListener(this);
		bindWaySwitch.setOnClickListener(this);
		bindBackButton.setOnClickListener(this);
	}
	
	/**
	 * The account and secret are copied in each time the manual view is shown, so they always
	 * match the fields read from the extras.
	 */
	private void toggleBindView() {
        if(googleBindView.getVisibility()==View.VISIBLE){
        	googleBindView.setVisibility(View.GONE);
        	othersBindView.setVisibility(View.VISIBLE);
        	otherAccountView.setText(userName);
        	otherPwdView.setText(secret);
        }else {
        	googleBindView.setVisibility(View.VISIBLE);
        	othersBindView.setVisibility(View.GONE);
        }
	}

	/**
	 * The first call tries to open the otpauth URI. Only if startActivity succeeds does the button
	 * label change and bindState become 1, so if no app handles the URI the state stays 0 and the
	 * user can try again.
	 */
	private void openAuthenticatorApp() {
		if(bindState==0)
		{
			try{
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(otpAuthUri));
				startActivity(intent);
				googleBindedButton.setText(R.string.vertify_binded);
				bindState = 1;
			}catch(Exception err)
			{
				showBindDialog(getString(R.string.info), getString(R.string.vertify_app_not_install), android.R.drawable.ic_dialog_alert, null);
				Log.warn(TAG, "can not start google auth app! " + err.getMessage());
				return ;
			}
		} else
		{
			// Once the authenticator has been opened, a second press ends the screen with
			// RESULT_OK.
			finishWithResult(true);
		}		
	}

	@Override
	public void onClick(View view) {
		switch(view.getId())
		{
			case R.id.google_binded:
				openAuthenticatorApp();
				break;
			case R.id.bind_way_switch:
				toggleBindView();
				break;
			case R.id.bind_back:
				// Back from the manual view returns to the authenticator view; back from the
				// authenticator view cancels the whole screen.
				if (othersBindView.getVisibility() == View.VISIBLE)
					toggleBindView();
				else
					finishWithResult(false);
				break;
			case R.id.other_binded:
				finishWithResult(true);
				break;
		}
		
	}
	@Override
		public void onCreate(Bundle savedInstanceState) {
			// When from_menu is true, the crash and restart redirect below is skipped.
			boolean fromMenu = (boolean)SettingsStore.getInstance().get("from_menu", false);
	        if ( (!fromMenu) && (PasswordCipher.hasCrashed() || ClientService.getInstance().isProcessRestarted())) {
	          // Passing null discards the saved state before the app is sent to the welcome
	          // screen.
	          super.onCreate(null);
	          Log.warn(TAG, "EC has crash. so restart");
	          ProcessUtils.openWelcomeActivity(this);
	          return;
	        }

	        super.onCreate(savedInstanceState);
	        if (Build.VERSION.SDK_INT >= 21) {
	      	  // The theme is set before setContentView so that the layout is inflated with it.
	      	  this.setTheme(android.R.style.Theme_Material_NoActionBar);
	        }
	        if ((fromMenu) || (!ClientService.getInstance().isProcessRestarted()))
	        {
	          // Views are set up before the extras are read; toggleBindView later needs both the
	          // views and the user name and secret.
	          setContentView(R.layout.bind_token);
	          this.initViews();
	          readTokenExtras();
	          return;
	        }
	        // Otherwise this opens ConnectActivity with a fixed flag value and does not set up
	        // this screen's layout.
	        Intent intent = new Intent(this, ConnectActivity.class);
	        intent.setFlags(67108864);
	        startActivity(intent);
		}
		
	 @Override
	 protected void onDestroy()
	 {
	   super.onDestroy();
	 }

	 @Override
	 protected void onResume()
	 {
	   super.onResume();
	 }
}
