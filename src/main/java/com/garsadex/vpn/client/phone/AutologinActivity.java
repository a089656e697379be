/*
 * Receives a launch intent, copies any login details found in its data URI into public static
 * fields, then opens ConnectActivity and finishes itself. The static fields are shared state that
 * other code reads after this activity is gone. A URI with a non-empty path always sets
 * loginSource to FromAuto and hasPendingLogin to true. If the activity is not the root of its task
 * and was started as the launcher MAIN entry, it finishes at once and forwards nothing.
 */
package com.garsadex.vpn.client.phone;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.garsadex.vpn.client.service.utils.logger.Log;

public class AutologinActivity extends Activity
{
    /**
     * Becomes true only when the URI carries a "vpn" query parameter, and nothing in this class
     * resets it.
     */
    public static boolean autoLogin = false;
    public static String loginCode = null;
    public static String loginUrl = null;
    public static boolean isLinkLogin = false;
    public static String pathUserName;
    public static String pathPassword;
    public static String serverAddress;
    private static final String logTag = AutologinActivity.class.getSimpleName();
    public static AutoLoginOrigin loginSource = AutoLoginOrigin.notaoto;
    public static boolean hasPendingLogin = false;

    /**
     * Returns true after finishing only when both conditions hold: the activity is not the task
     * root, and the intent is MAIN with category LAUNCHER. onCreate then skips forwarding, so the
     * earlier task is shown again instead of a second copy.
     */
    private boolean finishIfNotRootTask()
    {
        if ((!isTaskRoot())) {
            Intent intent = getIntent();
            String intentAction = intent.getAction();

            // The null check on the action comes first so that intents without an action cannot
            // throw in equals.
            if ((intent.hasCategory("android.intent.category.LAUNCHER")) &&
                    (intentAction != null) && (intentAction.equals("android.intent.action.MAIN"))) {
                Log.info(logTag, "Detected vulnerable new task, finish to go back to the previous task.");
                finish();
                return true;
            }
        }

        return false;
    }

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        //forbid to build a new task
        if (finishIfNotRootTask()) {
            return;
        }
        // The fixed flag value is added to the forwarding intent only.
        int noAnimationFlag = 65536;
        Intent intent = new Intent(this, ConnectActivity.class);

        intent.addFlags(noAnimationFlag);

        Uri uri = getIntent().getData();
        if (uri != null) {
            String uriPath = uri.getPath();
            // A missing or empty path leaves every static field unchanged, so ConnectActivity
            // opens with no new login state.
            if ((uriPath != null) && (!uriPath.equals(""))) {
                boolean https = false;
                // The https flag records which scheme was embedded in the path, so the path-based
                // server address can get that scheme back.
                if (uriPath.contains("https://")) {
                    https = true;
                    uriPath = uriPath.replace("https://", "");
                }
                else {
                    uriPath = uriPath.replace("http://", "");
                }
                String[] uriPathlen = uriPath.split("/");
                Log.info(logTag, "UriPathlen = " + uriPathlen.length);
                // The query form takes precedence, and in that case pathUserName and pathPassword
                // keep whatever they held before.
                if (uri.getQueryParameter("vpn") != null) {
                    serverAddress = uri.getQueryParameter("vpn");
                    loginCode = uri.getQueryParameter("code");
                    loginUrl = uri.getQueryParameter("url");
                    Log.info(logTag, "code = " + loginCode);
                    Log.debug(logTag, "serverIP = " + serverAddress);
                    autoLogin = true;
                }
                else {
                    serverAddress = uriPathlen.length >= 2 ? uriPathlen[1] : null;
                    pathUserName = uriPathlen.length >= 3 ? uriPathlen[2] : null;
                    // A password is read only when there are exactly four parts, so a path with
                    // five or more parts leaves it null.
                    pathPassword = uriPathlen.length == 4 ? uriPathlen[3] : null;

                    serverAddress = new StringBuilder().append(https ? "https://" : "http://").append(serverAddress).toString();
                }
                AutologinActivity.loginSource = AutoLoginOrigin.FromAuto;

                AutologinActivity.hasPendingLogin = true;
            }
        }
        // This forwarding runs whether or not a URI was parsed, and finish keeps this activity off
        // the back stack.
        startActivity(intent);
        finish();
    }

}
