/*
 * Keeps one process-wide registry of remote desktop sessions and drives each visit request from
 * start to an open session view. visit chooses a path by resource type: some types first run a
 * configuration query through RdpProtocol, and the others connect straight away through
 * connectRdp. handleVisitResult takes a query result bundle, checks its errors or virtual desktop
 * state, and then reuses or creates a session. The internal handler is registered for event type
 * 4, and onSessionEvent turns session events into status text, failures or a launch of
 * RdpViewActivity. The per-visit fields currentSession, callback, pendingAppLaunch and retryIndex
 * are shared across these steps, and setContext must run before any visit because most paths read
 * the context.
 */
package com.garsadex.vpn.client.rdp;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Display;

import com.garsadex.vpn.client.phone.R;
import com.garsadex.vpn.client.rdp.phone.RdpViewActivity;
import com.garsadex.vpn.client.rdp.session.RdpProgramRecord;
import com.garsadex.vpn.client.rdp.session.RdpSession;
import com.garsadex.vpn.client.service.config.ClientService;
import com.garsadex.vpn.client.service.data.FavoriteManager;
import com.garsadex.vpn.client.service.core.ServerEndpoint;
import com.garsadex.vpn.client.service.manager.SFApplication;
import com.garsadex.vpn.client.service.utils.logger.Log;
import com.garsadex.vpn.client.service.work.ClientTypeHolder;
import com.garsadex.vpn.client.service.work.ResourceEvent;
import com.garsadex.vpn.client.service.work.ResourceListener;
import com.garsadex.vpn.client.service.work.TaskScheduler;
import com.garsadex.vpn.rdp.proto.Options;
import com.garsadex.vpn.rdp.proto.RdpException;
import com.garsadex.vpn.rdp.proto.RdpProgramInfo;
import com.garsadex.vpn.rdp.proto.RdpProtocol;
import com.garsadex.vpn.rdp.util.RcTypeUtils;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class RdpSessionManager implements RdpServerAddressProvider, ResourceListener
{
	private static final String Tag = "c";
	/**
	 * Waits in milliseconds between repeated virtual desktop queries, used in order: the first
	 * retry waits 60 s and the fourth waits 10 s. After four retries the visit fails.
	 */
	private static final int[] RETRY_DELAYS = {60000, 30000, 20000, 10000};
	/**
	 * Created on first use by getInstance. The constructor is private, so every caller shares this
	 * one instance and its session map.
	 */
	private static RdpSessionManager defaultInstance = null;
	
	/**
	 * Loads the native libraries when the class is initialized, before any instance exists. If a
	 * library cannot be found, class initialization throws UnsatisfiedLinkError.
	 */
	static
    {
        System.loadLibrary("ngs");
        System.loadLibrary("nvcclip");
        System.loadLibrary("nvcsnd");
        System.loadLibrary("nvcaudin");
        System.loadLibrary("nvcdr");
        System.loadLibrary("nvceim");
        System.loadLibrary("curl");
        System.loadLibrary("efs");
        System.loadLibrary("svpn");
    }

	private Context context = null;
	/**
	 * The session the visit in progress works on. It is cleared once the view activity starts, on
	 * failure, and on cancel or a new visit.
	 */
	private RdpSession currentSession = null;
	/**
	 * Maps a session id (its creation time in ms) to an RdpSession. Because it is a TreeMap, every
	 * loop over values() runs in ascending id order, which is creation order.
	 */
	private Map sessions = null;
	/**
	 * Set when a reused session is still connecting, so that onSessionEvent launches the requested
	 * app once the connected bit arrives. Query paths reset it.
	 */
	private boolean pendingAppLaunch = false;
	/**
	 * Receives session events and delayed messages. Its enabled flag is switched off once a visit
	 * ends or is cancelled, and switched back on by visit.
	 */
	private RdpClientHandler handler = null;
	/**
	 * Supplied by each visit call. Status, errors and the session-limit notice all go to the most
	 * recent caller.
	 */
	private RdpCallback callback = null;
	/**
	 * Position in RETRY_DELAYS for the virtual desktop query in progress. It is reset to 0 on
	 * success, on a hard failure and once retries are used up.
	 */
	private int retryIndex = 0;

	private RdpSessionManager()
	{
		handler = new RdpClientHandler(this);
		sessions = new TreeMap();
	}

	/**
	 * Maps a server error code from an app or desktop visit to a message resource. Codes that have
	 * no case, such as 10 or 4098, fall to the unknown-error message.
	 */
	private int appErrorResId(int errorCode)
    {
        switch (errorCode)
        {
            case 1:
            {
                return R.string.rdp_app_error_eauth;
            }
            case 4102:
            {
                return R.string.rdp_app_error_enotexist_app;
            }
            case 2:
            {
                return R.string.rdp_app_error_econn;
            }
            case 5:
            {
                return R.string.rdp_app_error_eio;
            }
            case 8:
            {
                return R.string.rdp_app_error_enotesist_rc;
            }
            case 4101:
            {
                return R.string.rdp_app_error_edenied;
            }
            case 65535:
            {
                return R.string.rdp_app_error_exception;
            }
            case 4099:
            {
                return R.string.rdp_app_error_ekicked;
            }
            case 7:
            {
                return R.string.rdp_app_error_ever;
            }
            case 4100:
            {
                return R.string.rdp_app_error_etimeout;
            }
            case 4097:
            {
                return R.string.rdp_app_error_epswd;
            }
            case 4:
            {
                return R.string.rdp_app_error_einvl;
            }
            case 3:
            {
                return R.string.rdp_app_error_ebusy;
            }
            case 17:
            {
                return R.string.rdp_app_error_eusercheck;
            }
            case 9:
            {
                return R.string.rdp_app_error_elogout;
            }
            case 6:
            {
                return R.string.rdp_app_error_eaccess;
            }
            case 16:
            {
                return R.string.rdp_app_error_elimit;
            }
            case 18:
            {
                return R.string.rdp_app_error_elowerver;
            }
            case 19:
            {
                return R.string.rdp_app_error_enocpu;
            }
            case 20:
            {
                return R.string.rdp_app_error_enomem;
            }
            case 21:
            {
                return R.string.rdp_app_error_enoio;
            }
            default:
            {
                return R.string.rdp_app_error_eunknown;
            }
        }
    }

	/**
	 * Shows logon progress as step stage+1 of 10, using the matching entry of the rdp_logon_status
	 * array. A stage past the end of the array is logged and nothing is shown.
	 */
	private void showLogonStatus(int stage, RdpSession session)
    {
        String[] msgArray = null;
        
        msgArray = context.getResources().getStringArray(R.array.rdp_logon_status);
        if (stage >= msgArray.length)
        {
            Log.error(Tag, "out bound of msgArray!");
            return;
        }
        if (session == null)
        {
            // When the VPN connect state is below 3, progress is not shown at all.
            if (this.getConnectState() < 3)
            {
                return;
            }
            else
            {
                callback.showStatus(stage + 1, 10, msgArray[stage]);
            }
        }
        else
        {
            // Adopts the reporting session as currentSession even when nothing is shown. Progress
            // is suppressed for reconnectable sessions and when the session options have
            // logonVCFlag 0.
            currentSession = session;
            if ((null == currentSession) || 
                (currentSession.isReconnectable() == true) ||
                (this.getConnectState() < 3) ||
                (currentSession.getOptions().logonVCFlag == 0)
               )
            {
                return;
            }
            else
            {
                callback.showStatus(stage + 1, 10, msgArray[stage]);
            }
        }
    }

	/**
	 * Needs currentSession to be non-null. It detaches and disables the handler before leaving, so
	 * that later events from this session do not reach the finished visit, then passes the id so
	 * the view activity can fetch the session through getSession.
	 */
	private void startViewActivity(Context context, Bundle bundle, long sessionId)
    {
        handler.enabled = false;
        currentSession.removeHandler(4, handler);
        currentSession = null;
        
        bundle.putLong("sessionID", sessionId);
        Intent intent = new Intent(context, RdpViewActivity.class);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

	/**
	 * Chooses between landscape and portrait, then either computes a resolution from the screen or
	 * swaps the fixed width and height. This runs only when createSession is about to build a new
	 * session.
	 */
	private void adjustSize(Bundle bundle)
    {
        boolean versionTwo = false;
        boolean appType = false;
        boolean autoRotate = false;
        int value = 0;
        boolean landscape = false;
        
        if (bundle.getByte("version", (byte)0) == 2)
        {
            versionTwo = true;
        }
        
        value = bundle.getInt("rctype");
        if ((value == 2) || (value == 5) || (value == 3))
        {
            appType = true;
        }
 
        value = bundle.getInt("retaintime", 0);
        // Orientation follows the device only for version-2 bundles: app types 2, 3 and 5 also
        // need a retaintime above 0. For example, version 2, rctype 2, retaintime 0 falls back to
        // the saved preference.
        if ((true == versionTwo) && (((appType == true) && (value > 0)) || (appType == false)))
        {
            autoRotate = true;
        }
        else
        {
            autoRotate = false;
        }

        if ((true == autoRotate) && (bundle.getBoolean("autorotate", false)))
        {
            // Configuration orientation 1 is portrait, so any other reported orientation counts as
            // landscape.
            if (context.getResources().getConfiguration().orientation != 1)
            {
                landscape = true;
            }
        }
        else
        {
            // The user preference applies when auto-rotation does not apply. If the preference was
            // never set, landscape is used.
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            landscape = sp.getBoolean("rdp_session_landscape", true);
        }
        
        
        if (bundle.getBoolean("autoresolution", false))
        {
            adjustSize(bundle, landscape);
        }
        else if (!landscape)
        {
            value = bundle.getInt("width", 800);
            bundle.putInt("width", bundle.getInt("height", 600));
            bundle.putInt("height", value);
        }

    }

	/**
	 * Queues message 18 with the same query bundle so that the query can be repeated after the
	 * delay. cancelVisit removes it along with every other pending message.
	 */
	private void retryQueryDelayed(Bundle bundle, long delay)
    {
        Message msg = Message.obtain();
        msg.what = 18;
        msg.setData(bundle);
        handler.sendMessageDelayed(msg, delay);
    }

	/**
	 * Handles an event from a session: a set 0x40000000 bit means failure, 0x10000000 means
	 * connected, and otherwise the 0x01000000 bit carries logon progress.
	 */
	final void onSessionEvent(RdpSession session, int eventCode, int stageId, Bundle bundle)
    {
        int rcType = 0;
        
        // On failure the half-built session is unregistered, dropped from the map and closed, so
        // that a later visit cannot reuse it.
        if ((eventCode & 0x40000000) != 0)
        {
            if (currentSession != null)
            {
                currentSession.removeHandler(4, handler);
                getInstance().removeSession(currentSession);
                currentSession = null;
            }
            callback.onStateChanged(false, context.getString(R.string.rdp_app_connect_fail));
            return;
        }
        // A requested app waiting on this session is launched before the view opens.
        // startViewActivity then clears currentSession and detaches the handler.
        if (((eventCode & 0x10000000) != 0) && (session != null))
        {
            callback.onStateChanged(true, null);
            if (pendingAppLaunch == true)
            {
                session.getClient().launchApp(bundle);
            }
            startViewActivity(context, bundle, session.id);
        }
        else
        {
            // The two masks reduce to the single bit 0x01000000. Only app and shared types 2, 3
            // and 5 report logon progress.
            if ((eventCode & 0x21000000 & 0xdfffffff) != 0)
            {
                rcType = bundle.getInt("rctype");
                if ((rcType != 2) && (rcType != 3) && (rcType != 5))
                {
                    return;
                }
                // The stage is eventCode masked with 0x0effffff. For example, event 0x01000003
                // gives stage 3 and shows step 4 of 10.
                showLogonStatus((eventCode & 0xfffffff) & 0xdeffffff, session);
            }
        }
    }

	/**
	 * Maps a virtual desktop result code to a message. Code 1023 is checked before the switch, and
	 * unlisted codes fall back to the generic failure text.
	 */
	private int vdiErrorResId(int vdiErr)
    {
		if(vdiErr == 1023)
		{
			return R.string.vdi_error_qry_other_error;
		}
		
        switch (vdiErr)
        {
            case 0:
            {
                return R.string.vdi_error_fail;
            }
            case 1:
            {
                return R.string.vdi_error_success;
            }
            case 2:
            {
                return R.string.vdi_error_network_err;
            }
            case 3:
            {
                return R.string.vdi_error_other_err;
            }
            case 769:
            {
            	return R.string.vdi_error_qry_poweroffing;
            }
            case 770:
            {
                return R.string.vdi_error_qry_upgrade;
            }
            case 771:
            {
            	return R.string.vdi_error_qry_needupgrade;
            }
            case 772:
            {
                return R.string.vdi_error_qry_alloc_failure;
            }
            case 773:
            {
                return R.string.vdi_error_qry_invalid_vm;
            }
            case 774:
            {
                return R.string.vdi_error_qry_no_online_user;
            }
            case 775:
            {
            	return R.string.vdi_error_qry_vm_find_fail;
            }
            case 776:
            {
                return R.string.vdi_error_qry_protocol;
            }
            case 777:
            {
            	return R.string.vdi_error_qry_vm_login_err;
            }
            case 778:
            {
                return R.string.vdi_error_qry_joining_domain;
            }
            case 779:
            {
            	return R.string.vdi_error_qry_sn_unenough;
            }
            default:
            {
            	return R.string.vdi_error_fail;
            }
        }
    }

	/**
	 * Caps the number of open sessions by the app's heap class in MB. For example, 96 MB allows 3
	 * sessions and 32 MB allows 1, while below 24 MB no session can be created.
	 */
	private int calcSessionLimit(Context context)
    {
        int maxMemory = ((ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
        if (maxMemory >= 128)
        {
            return 4;
        }
        if (maxMemory >= 64)
        {
            return 3;
        }
        else if (maxMemory >= 48)
        {
            return 2;
        }
        else if (maxMemory >= 24)
        {
        	return 1;
        }
        else
        {
            return 0;
        }
    }

	/**
	 * Connects to a resource without a configuration query. It reuses a matching session when
	 * there is one, otherwise it creates a session and gives up silently if creation has already
	 * reported a failure.
	 */
	private void connectRdp(Bundle bundle)
    {
        currentSession = findReusableSession(bundle);
        if (currentSession == null)
        {
            currentSession = createSession(bundle);
            if (currentSession == null)
            {
                return;
            }
        }
        // An already connected session skips connecting and goes straight to its view.
        if ((currentSession.getState() & (0x10000000)) != 0)
        {
            callback.onStateChanged(true, null);
            startViewActivity(context, bundle, currentSession.id);
            currentSession = null;
        }
        else
        {
            callback.showMessage("" + currentSession.getOptions().rcId, context.getString(R.string.rdp_connecting));
            currentSession.addHandler(4, handler);
            // Only a reconnectable session in the failed state is connected again here. Otherwise
            // the session is left as it is, with the handler now listening for its events.
            if ( (true == currentSession.isReconnectable()) && ((currentSession.getState() & 0x40000000) != 0) )
            {
                currentSession.connect();
            }
        }
    }
	
	//查询资源配置文件
	private void queryConfig(Bundle bundle)
    {
        // Starts the asynchronous configuration query with this manager as the address provider,
        // and passes the handler so the protocol layer can report back on it. The visit's status
        // line is labelled with the resource id.
        pendingAppLaunch = false;
        int rcId = bundle.getInt("rcid");
        callback.showMessage("" + rcId, context.getString(R.string.rdp_query_conf));
        RdpProtocol.queryConfig(bundle, getInstance(), handler);
    }
	
	private void visitVnc(Bundle bundle)
	{
		
	}
	
	/**
	 * Same query path as queryConfig, but the status line is labelled with the file path, or an
	 * empty string when the bundle carries none.
	 */
	private void visitFileRc(Bundle bundle)
    {
        String rcName;
        
        pendingAppLaunch = false;
        int rcId = bundle.getInt("rcid");
        rcName = bundle.getString("filepath");
        if (rcName == null)
        {
            rcName = "";
        }
        callback.showMessage(rcName, context.getString(R.string.rdp_query_conf));
        RdpProtocol.queryConfig(bundle, getInstance(), handler);
    }

	/**
	 * Refuses once the map holds as many sessions as calcSessionLimit allows. Layout is adjusted
	 * before the session is built, so the session is built with the adjusted width and height.
	 * Every failure is logged and reported through the callback, and then null is returned.
	 */
	private synchronized RdpSession createSession(Bundle bundle)
    {
		//计算同时建立的session上限值
        if ((sessions.size()) >= (calcSessionLimit(context)))
        {
            callback.onSessionLimitReached();
            return null;
        }
        else
        {
            adjustSize(bundle);
            try
            {
                RdpSession session = new RdpSession(this, bundle);
                // The creation time in ms becomes the map key and the id passed to the view
                // activity.
                session.id = System.currentTimeMillis();
                sessions.put(session.id, session);
                return session;
            }
            catch (OutOfMemoryError oomException)
            {
                if (4 >= Log.level)
                {
                    Log.error(Tag, "new RDP session, out of memory, " + oomException.getMessage());
                }
                callback.onStateChanged(false, context.getString(R.string.rdp_sys_res_insufficient));
            }
            catch (RdpException rdpException)
            {
                if (4 >= Log.level)
                {
                    Log.error(Tag, "Rdp Exception, " + rdpException.getMessage());
                }
                callback.onStateChanged(false, context.getString(R.string.rdp_visit_rc_fail));
            }
            catch (Exception exception)
            {
                if (4 >= Log.level)
                {
                    Log.error(Tag, "Other Exception, " + exception.getMessage());
                }
                callback.onStateChanged(false, context.getString(R.string.rdp_visit_rc_fail));
            }
            return null;
        }
    }

	/**
	 * Looks for an open session that can serve this request. App types 2 and 5 reuse a session
	 * only when the bundle sets reuse, and any other type matches only an rcType 1 session with
	 * the same IP.
	 */
	private synchronized RdpSession findReusableSession(Bundle params)
    {
        int rctype = 0;
        int serverId = 0;
        String ip = null;
        Iterator iterator = null;
        RdpSession session = null;
        
        rctype = params.getInt("rctype");
        if ((rctype == 2) || (rctype == 3) || (rctype == 4) || (rctype == 5))
        {
            if ((rctype == 2) || (rctype == 5))
            {
                if (!(params.getBoolean("reuse")))
                {
                    return null;
                }
            }
            
            // serverid and ip are compared only against sessions whose type is the same, or where
            // both types are interchangeable by RcTypeUtils.
            serverId = params.getInt("serverid");
            for (iterator = (sessions.values()).iterator(); iterator.hasNext();)
            {
                session = (RdpSession)iterator.next();
                if (!(rctype == (session.getOptions()).rcType))
                {
                    if (!(RcTypeUtils.isInterchangeable(rctype) == true))
                    {
                        continue;
                    }
                    if (!(RcTypeUtils.isInterchangeable(session.getOptions().rcType) == true))
                    {
                        continue;
                    }
                }
                
                
                // A session with a server id matches only on that id and is never matched by IP.
                // For example, serverid 7 finds only a session whose options carry serverId 7.
                if (session.hasServerId() == true)
                {
                    if (serverId == session.getOptions().serverId)
                    {
                        return session;
                    }
                    continue;
                }
                
                // Without a server id, only a type 4 session whose IP equals the requested one,
                // ignoring case, is reused. A request without an ip matches none.
                ip = params.getString("ip");
                if ((session.getOptions().rcType == 4) && (session.getOptions().ip.equalsIgnoreCase(ip)))
                {
                    return session;
                }
            }
            
        }
        else
        {
            ip = params.getString("ip");
            for (iterator = (sessions.values()).iterator(); iterator.hasNext();)
            {
            	session = (RdpSession)iterator.next();
                if ((session.getOptions().rcType == 1) && (session.getOptions().ip.equalsIgnoreCase(ip)))
                {
                    return session;
                }
            }
        }

        return null;
    }

	/**
	 * Returns 0 for result codes 0, 1, 769, 770, 776, 777 and 778 so that the caller keeps going.
	 * Any other code is reported as a failure with its message and gives -1.
	 */
	private int checkErrorCode(Bundle data)
    {
        int errorCode = 0;

        errorCode = data.getInt("error");
        switch (errorCode)
        {
            case 0:
            {
                break;
            }
            case 1:
            case 770:
            case 776:
            case 777:
            case 778:
            case 769:
            {
            	break;
            }
            default:
            {
                callback.onStateChanged(false, context.getText(vdiErrorResId(errorCode)));
                return -1;
            }
        }
        return 0;
    }

	/**
	 * Creates the shared instance lazily. The inner null check, made under the class lock, stops
	 * two threads from both constructing it.
	 */
	public static RdpSessionManager getInstance()
    {
        if (defaultInstance == null)
        {
            synchronized (RdpSessionManager.class)
            {
                if (defaultInstance == null)
                {
                    defaultInstance = new RdpSessionManager();
                }
            }
        }
        return defaultInstance;
    }

	/**
	 * Classifies the desktop state: 1 gives 0 and shows a power-on notice, 3 or 4 gives 1 and
	 * shows connecting, 5 and 6 are reported failures giving -1, and other states are judged by
	 * checkErrorCode.
	 */
	private int checkVdiState(Bundle data)
    {
        int vtdState = data.getInt("state");
        int rcId = data.getInt("rcid");
        
        Log.info(Tag, "ectest vdesk state:" + vtdState);
        
        if (vtdState != 1)
        {
            switch (vtdState)
            {
                case 3:
                case 4:
                    callback.showMessage("" + rcId, context.getString(R.string.rdp_connecting));
                    return 1;

                case 5:
                    callback.onStateChanged(false, context.getText(R.string.vdi_error_vmp_offline));
                    return -1;
                case 6:
                    callback.onStateChanged(false, context.getText(R.string.vdi_error_vmp_sn_err));
                    return -1;
                default:
                    return checkErrorCode(data);
            }
        }
        callback.showMessage("" + rcId, context.getString(R.string.vdi_vtd_power_on));
        return 0;
    }

	/**
	 * Acts on a query result. Type 4 goes through the desktop state check and the retry logic, and
	 * any other type stops on a non-zero error. Both then reuse or create a session and attach the
	 * handler to it.
	 */
	final void handleVisitResult(Bundle bundle)
    {
        int rcType = 0;
        int errorCode = 0;
        int vdState = 0;
        int rcId = 0;
        String ipString = null;

        rcType = bundle.getInt("rctype");
        errorCode = bundle.getInt("error");
        rcId = bundle.getInt("rcid");
        ipString = bundle.getString("ip");
        
        // Result -1 has already been reported to the callback, so the visit only resets the retry
        // counter.
        if (rcType == 4)
        {
            vdState = checkVdiState(bundle);
            if (vdState == -1)
            {
                retryIndex = 0;
                return;
            }
            else if ((vdState == 0) || (ipString.equalsIgnoreCase("0.0.0.0")))  //vdState == 0 或者ip地址 = "0.0.0.0"
            {
                if (retryIndex < RETRY_DELAYS.length)
                {
                    retryQueryDelayed(bundle, (long)RETRY_DELAYS[retryIndex++]);
                }
                else
                {
                    retryIndex = 0;
                    callback.onStateChanged(false, context.getText(R.string.vdi_error_fail));
                }
                return;
            }
            else
            {
                retryIndex = 0;
                ClientService clientService = ClientService.getInstance();
                // A pretend_rc result in client mode 3 is rewritten as a type 1 desktop and sent
                // through connectRdp, which skips app-launch handling.
                if ((bundle.getBoolean("pretend_rc", false)) && (clientService.getClientMode() == 3))
                {
                    bundle.putInt("rctype", 1);
                    connectRdp(bundle);
                    return;
                }
                callback.showMessage("" + rcId, context.getString(R.string.rdp_connecting));
            }
        }
        else
        {
            if (errorCode != 0)
            {
                if (3 >= Log.level)
                {
                    Log.warn(Tag, "Tsmanager returned error code: " + errorCode);
                }
                // In work mode, error 6 also asks TaskScheduler to refresh the resource list
                // before the failure is shown.
                if ((ClientTypeHolder.getInstance().isWorkMode()) && (6 == errorCode))
                {
                    TaskScheduler.getInstance(this.context).refreshResources();
                }
                callback.onStateChanged(false, context.getText(appErrorResId(errorCode)));
                return;
            }
        }
        // Runs for a ready desktop or a successful app query.
        currentSession = findReusableSession(bundle);
        if (currentSession == null)
        {
            currentSession = createSession(bundle);
            if (currentSession == null)
            {
                return;
            }
        }
		else
        {
            // A reused session takes the new app parameters. Then its state decides the next step:
            // a failed session restarts, a connected session launches the app at once, and a
            // session still connecting waits for the connected event.
            currentSession.getClient().getSessionInfo().options.setRappParam(bundle);
            if ((currentSession.getState() & 0x40000000) != 0)
            {
                currentSession.restart(0);
            }
			else if ((currentSession.getState() & 0x10000000) != 0)
            {
                (currentSession.getClient().getSessionInfo()).options.newRapp = false;
                // newRapp is cleared first, so the session treats the launch as an added app on an
                // existing connection.
                currentSession.getClient().launchApp(bundle);
            }
			else
            {
                // onSessionEvent reads this flag when the connected bit arrives and launches the
                // app then.
                pendingAppLaunch = true;
                (currentSession.getClient().getSessionInfo()).options.newRapp = false;
            }
        }
        // Runs for new and reused sessions, so later progress and connect events from this session
        // reach onSessionEvent.
        currentSession.addHandler(4, handler);
    }

	/**
	 * Closes every session and empties the map, then asks the VM to collect the memory they held.
	 */
	public synchronized void closeAllSessions()
    {
        for (Iterator iterator = (sessions.values()).iterator(); iterator.hasNext();)
        {
            ((RdpSession)iterator.next()).close();
        }
		sessions.clear();
        System.gc();
    }
	
	private synchronized boolean hasActiveSession()
    {
        for (Iterator iterator = (sessions.values()).iterator(); iterator.hasNext();)
        {
            if (((RdpSession)iterator.next()).isActive())
            {
                return true;
            }
        }
        return false;
    }

	/**
	 * When any session is active, the app is told through an android_oom broadcast and nothing is
	 * closed here. With none active, shutdown releases everything.
	 */
	final void onLowMemory()
    {
        if (hasActiveSession())
        {
            Intent intent = new Intent();
            intent.setAction("android_oom");
            SFApplication.getAppContext().sendBroadcast(intent);
        }
        else
        {
            shutdown();
        }
    }
	
	public synchronized RdpSession getSession(long sessionId)
    {
        return (RdpSession)sessions.get(sessionId);
    }

	@Override
	public InetSocketAddress getProxyAddress()
    {
        ServerEndpoint serverEndpoint = null;
        serverEndpoint = ClientService.getInstance().getServerEndpoint();
        if (serverEndpoint == null)
        {
            return new InetSocketAddress("127.0.0.1", 443);
        }
        return new InetSocketAddress(serverEndpoint.getHost(), serverEndpoint.getPort());
    }

    /**
     * Builds the list of entries the UI shows, keyed by a running index from 1 so the TreeMap
     * keeps insertion order. App sessions (any rcType other than 1, 3 or 4) list their visible
     * program windows once the VPN connect state is at least 4, and every other session gives one
     * entry.
     */
    public synchronized Map collectProgramMap(boolean ishared)
    {
        RdpSession session = null;
        TreeMap treemap = new TreeMap(); 
	    
	    int count = 0;
	    int rcType;
	    for (Iterator iterator = (sessions.values()).iterator(); iterator.hasNext();)
        {
            session = (RdpSession)iterator.next();
            rcType = session.getOptions().rcType;
            if ( ( getConnectState() >= 4 ) && 
            	 (rcType != 1) && 
            	 (rcType != 3) && 
            	 (rcType != 4) 
               )
            {
                // Locks each session's program map while walking it. Hidden programs and programs
                // with empty titles are skipped.
                synchronized ((session.getClient().getSessionInfo()).rdpProgramMap)
                {
                    for (Iterator rdpProgramIter = (session.getClient().getSessionInfo()).rdpProgramMap.values().iterator(); rdpProgramIter.hasNext();)
                    {
                        RdpProgramInfo pinfo = (RdpProgramInfo)rdpProgramIter.next();
                        if ( (true != pinfo.hidden) && (pinfo.title.length() != 0) )
                        {
                            RdpProgramRecord programItem = new RdpProgramRecord();
                            count++;
                            programItem.index = count;
                            programItem.sessionId = session.id;
                            programItem.windowId = pinfo.windowId;
                            programItem.programId = pinfo.programId;
                            programItem.title = pinfo.title;
                            programItem.icon = pinfo.icon;
                            
                            if ((session.getState() & 0x10000000) != 0)
                            {
                                // While connected, program status 3 becomes 1 when ishared is set.
                                // This updates the session's own program info, not just the copy.
                                if ((pinfo.status == 3) && (ishared))
                                {
                                    pinfo.status = 1;
                                }
                                programItem.status = pinfo.status;
                            }
							else if ((session.getState() & 0x20000000) != 0)
                            {
                                // Status 8 is used when the session's 0x20000000 bit is set, and 7
                                // in every other state that is not connected.
                                programItem.status = 8;
                            }
							else
                            {
                                programItem.status = 7;
                            }
                            treemap.put(programItem.index, programItem);
                        }
                    }
                }
            }
			else
            {
                // The single entry uses the resource name. Its icon depends on whether the session
                // is a virtual desktop, and otherwise on its type.
                RdpProgramRecord programItem = new RdpProgramRecord();
                count++;
                programItem.index = count;
                programItem.sessionId = session.id;
                programItem.title = session.getOptions().rcName;

                if (session.isVirtualDesktop() == true)
                {
                	//虚拟桌面
                	Drawable drawable = null; 
                    programItem.icon = (drawable = context.getResources().getDrawable(R.drawable.icon_remote_vtd));
                }
				else
                {
                    Drawable drawable = null;
                    if (rcType == 3)
                    {
                        drawable = context.getResources().getDrawable(R.drawable.icon_remote_shrd);
                    }
					else if (rcType == 2)
                    {
                        drawable = context.getResources().getDrawable(R.drawable.icon_remote_app);
                    }
					else if (rcType == 5)
                    {
						drawable = context.getResources().getDrawable(R.drawable.icon_remote_app);
                    }
					else
                    {
                        drawable = context.getResources().getDrawable(R.drawable.icon_remote_rc);
                    }
                    
                    programItem.icon = drawable;
                }
                if ((session.getState() & 0x10000000) != 0)
                {
                	//CONNECTED
                    programItem.status = 1;
                }
				else if ((session.getState() & 0x20000000) != 0)
                {
                    programItem.status = 8;
                }
				else
                {
                    programItem.status = 7;
                }
                treemap.put(programItem.index, programItem);
            }
        }
        
        return treemap;
    }
	
	/**
	 * Adds the handler to every session now in the map. Sessions created afterwards do not get it.
	 */
	public synchronized void addHandlerToSessions(int eventType, Handler handler)
    {
        RdpSession session = null;
        for (Iterator iterator = (sessions.values()).iterator(); iterator.hasNext();)
        {
            session = (RdpSession)iterator.next();
            session.addHandler(eventType, handler);
        }
    }
	
	/**
	 * Must be called before visit and the sizing helpers, which read this context. Also subscribes
	 * the manager to resource events, which onResourceEvent handles.
	 */
	public void setContext(Context context)
    {
        this.context = context;
        TaskScheduler.getInstance(context).addListener(this);
    }

	/**
	 * Needs a non-null bundle and callback. Each visit clears currentSession and re-enables the
	 * handler that cancelVisit or startViewActivity turned off. rctype values not listed here
	 * are ignored.
	 */
	public void visit(Bundle bundle, RdpCallback callback)
    {
        int rcType = 0;
        if ((bundle == null) || (callback == null))
        {
            if (4 >= Log.level)
            {
                Log.error(Tag, "visit rc, params error, bundle is " + bundle + ", callback is " + callback);
            }
            return;
        }
        currentSession = null;
        this.callback = callback;
        handler.enabled = true;

        rcType = bundle.getInt("rctype");

        // Types 2 and 3, and type 4 outside VNC, start with a configuration query. Type 1 connects
        // directly, and type 5 queries by file.
        if (
            ( rcType == 2 ) 
            ||  ( rcType == 3 ) 
            ||  ( ( rcType == 4 ) && ( bundle.getBoolean("isInVNC") == false ) )
           )
        {
            queryConfig(bundle);
        }
		else 
        {
            if ( ( rcType == 4 ) && ( bundle.getBoolean("isInVNC") == true ) )
            {
            	visitVnc(bundle);
            }
			else if (rcType == 1)
            {
                connectRdp(bundle);
            }
			else if (rcType == 5)
            {
                visitFileRc(bundle);
            }
        }
    }
	
	/**
	 * Picks a base resolution from arsize (2 gives 1920x1080, anything else 800x600) and stretches
	 * one side to fit the visible screen. The context must be an Activity, because it is cast to
	 * one to reach the display and window.
	 */
	public void adjustSize(Bundle bundle, boolean isLandScape)
	{
		int arsize = 0;
		int width = 0;
		int height = 0;
		
		arsize = bundle.getInt("arsize");
		
		switch ( arsize )
		{
			case 2:   //1080分辨率
			{
				width = 1920;
				height = 1080;
				break;
			}
			default:  //800x600
			{
				width = 800;
				height = 600;
				break;
			}
		}
		
		Display display = ((Activity)context).getWindowManager().getDefaultDisplay();
		Rect appRect = new Rect();
		((Activity)context).getWindow().getDecorView().getWindowVisibleDisplayFrame(appRect);
		
		
		int size = Math.max( display.getWidth(), display.getHeight() );
		int minSize = Math.min(display.getWidth(), display.getHeight() );
		int sub;
		int subWidth = width;
		int subHeight;
		
		// Landscape keeps the base width unless the scaled height would fall below the base
		// height. For example, a 1920x1080 screen with a top inset of 60 and base 800x600 gives
		// sub 1020 and height 425, so the width becomes 1920*600/1020 = 1129 and the height stays
		// 600.
		if (isLandScape)
        {
        	//横屏显示时分辨率的调整
            sub = minSize - appRect.top;
            subHeight = ( width * sub ) / size;    //调整后的height
            if (subHeight < height)                        
            {
            	subWidth = (size * height) / sub;  //调整后的width
                subHeight = height;
            }
        }
		else 
        {
        	//竖屏显示时分辨率的调整
            sub = size - appRect.top;
        	// Portrait compares against the long side instead. The same screen gives sub 1860 and
        	// a height of 800*1860/1080 = 1377, which is not below 600, so the result is 800x1377.
        	subHeight = ( width * sub ) / minSize;
            if (subHeight < height)
            {
                subWidth = ( minSize * height ) / sub;
            	subHeight = height;
            }
        }
		
		// Clearing the two low bits rounds the width down to a multiple of 4, so 1129 becomes
		// 1128.
		bundle.putInt("width", subWidth & ~3);
        bundle.putInt("height", subHeight);
	}
	
	/**
	 * Null is ignored. The session leaves the map before it is closed, so lookups by its id find
	 * nothing from then on.
	 */
	public synchronized void removeSession(RdpSession target)
    {
        if (target == null)
        {
            return;
        }
        
        sessions.remove(target.id);
        target.close();
        
        System.gc();   //suggests the Java virtual machine to reclaim unused memory.
    }
	
	/**
	 * A change of login closes every session, since they belong to the previous login. Other
	 * events are ignored.
	 */
	@Override
	public void onResourceEvent(ResourceEvent event)
    {
        switch (event)
        {
        	case EVENT_LOGIN_CHANGED:
            {
                Log.info(Tag, "aWork login info has changed, prepared close all sessions.");
                closeAllSessions();
                break;
            }
            default:
            {
                break;
            }
        }
    }

	/**
	 * True when a plain desktop session (type 1) to this IP is open, compared ignoring case, by
	 * the same rule findReusableSession uses for type 1.
	 */
	public synchronized boolean hasDesktopSession(String ip)
    {
        RdpSession session = null;
        for (Iterator iterator = (sessions.values()).iterator(); iterator.hasNext();)
        {
            session = (RdpSession) iterator.next();
            Options option = session.getOptions();
            if ((option.rcType == 1) && (option.ip.equalsIgnoreCase(ip)))
            {
                return true;
            }
        }
        return false;
    }
	
	@Override
	public Context getContext()
    {
        return context;
    }
	
	/**
	 * Counterpart of addHandlerToSessions: removes the handler from each session currently in the
	 * map.
	 */
	public synchronized void unregisterFromSessions(int eventType, Handler handler)
    {
        RdpSession session = null;
        for (Iterator iterator = (sessions.values()).iterator(); iterator.hasNext();)
        {
            session = (RdpSession)iterator.next();
            session.removeHandler(eventType, handler);
        }
    }
	
	/**
	 * An unknown id is only logged. Otherwise the session is closed and removed under the manager
	 * lock.
	 */
	public synchronized void closeSession(long sessionId)
    {
        RdpSession session = (RdpSession)sessions.get(sessionId);
        if (null == session)
        {
            Log.warn(Tag, "get rdp session null, session id " + sessionId);
        }
		else
        {
            session.close();
            sessions.remove(sessionId);
            System.gc();
        }
    }
	
	
	/**
	 * Puts removal on the handler's queue as message 17 carrying the session, instead of removing
	 * it in the caller.
	 */
	public  void postRemoveSession(RdpSession session)
    {
        Message message = Message.obtain();
        message.what = 17;
        message.obj = session;
        handler.sendMessage(message);
    }

	/**
	 * Pausing is a no-op here. Resuming calls resume on every session in the map.
	 */
	public synchronized void pauseSessions(boolean pause)
    {
        if (pause)
        {
            return;
        }
		else
        {
            for (Iterator iterator = (sessions.values()).iterator(); iterator.hasNext();)
            {
                ((RdpSession)iterator.next()).resume();
            }
        }
    }
	
	/**
	 * Gives the service's session token as bytes in the platform default charset, or an empty
	 * array when no token is set.
	 */
	@Override
	public byte[] getSessionToken()
    {
        String token = null;
        ClientService clientService = ClientService.getInstance();
        token = clientService.getSessionToken();
        if (token == null)
        {
            return new byte[0];
        }
        return token.getBytes();
    }

	/**
	 * Returns the service's certificate bytes, or an empty array when none is available.
	 */
	@Override
	public byte[] getCertificate()
    {
        byte[] cert = null;
        ClientService clientService = ClientService.getInstance();
        cert = clientService.getCertificate();
        if (cert == null)
        {
            return new byte[0];
        }
        return cert;
    }

	@Override
	public ArrayList getServerList()
    {
        return ((FavoriteManager.getInstance()).getServerList());
    }

	/**
	 * Never returns null: a missing server name becomes an empty string.
	 */
	@Override
	public String getServerName()
    {
        String serverName = null;
        ClientService clientService = ClientService.getInstance();
        serverName = clientService.getServerName();
        if (serverName == null)
        {
            return "";
        }
        return serverName;
    }

	@Override
	public int getConnectState()
    {
        return (ClientService.getInstance().getConnectState());
    }

	/**
	 * Returns the live map itself, so callers that read it do so without the lock the synchronized
	 * methods take.
	 */
	public Map getSessions()
    {
        return sessions;
    }
	
	/**
	 * Counts the entries collectProgramMap would build under the same rule: one per session unless
	 * the VPN connect state is at least 4 and the session is an app type, in which case it counts
	 * that session's visible, titled programs.
	 */
	public synchronized int countSessions()
    {
        RdpSession session;
        int num = 0;
        for (Iterator iterator = (sessions.values()).iterator(); iterator.hasNext();) 
        {
            session = (RdpSession)iterator.next();
            int rcType = (session.getOptions()).rcType;
            if ( ( getConnectState() < 4 ) || ( rcType == 1 )
                 || (rcType == 3)
                 || (rcType == 4) 
               )
            {
                num++;
            }
            else
            {
                synchronized ((session.getClient().getSessionInfo()).rdpProgramMap)
                {
                    for (Iterator iterator2 = (session.getClient().getSessionInfo()).rdpProgramMap.values().iterator(); iterator2.hasNext();)
                    {
                        RdpProgramInfo pinfo = (RdpProgramInfo)iterator2.next();
                        if ( (true != pinfo.hidden) && (pinfo.title.length() != 0) )
                        {
                            num++;
                        }
                    }
                }
            }
        }
        return num;
    }

	/**
	 * Closes every session, drops all queued handler messages and then releases the protocol
	 * layer. onLowMemory calls this when no session is active.
	 */
	public void shutdown()
    {
        closeAllSessions();
	    if (handler != null)
        {
            handler.removeCallbacksAndMessages(null);
        }
        RdpProtocol.release();
    }
	
	/**
	 * Queues message 14 on the handler, so the work runs on the handler's queue rather than in the
	 * caller.
	 */
	public void scheduleCleanup()
    {
        handler.sendEmptyMessage(14);
        return;
    }
	
    /**
     * Disabling and flushing the handler first drops late events and pending retries. With no
     * session yet, the outstanding query is cancelled, and otherwise the session is detached,
     * removed and closed.
     */
    public void cancelVisit()
    {
        
        handler.enabled = false;
        handler.removeCallbacksAndMessages(null);
        
        if (currentSession == null)
        {
            RdpProtocol.cancelQuery(handler);
        }
        else
        {
        	currentSession.removeHandler(4, handler);
        	getInstance().removeSession(currentSession);
            currentSession = null;
        }
        
        return;
    }
}
