/*
 * Drives the list of remote programs. It inflates a ListView and fills it, through loadPrograms,
 * with an RdpProgramAdapter built from the session manager's program map. As a Handler it receives
 * status (1) and program-event (9) messages from sessions once registerListener has run, and
 * forwards them to that adapter. A tapped row may open an action dialog, send a command, and
 * switch to or open the RDP view for the row's session. loadPrograms must run before session
 * messages arrive, since handleMessage casts the list's adapter.
 */
package com.garsadex.vpn.client.rdp.phone;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.garsadex.vpn.client.phone.R;
import com.garsadex.vpn.client.phone.resource.ProgramListActivity;
import com.garsadex.vpn.client.rdp.RdpSessionManager;
import com.garsadex.vpn.client.rdp.session.RdpProgramRecord;
import com.garsadex.vpn.client.rdp.session.RdpSession;
import com.garsadex.vpn.client.service.utils.logger.Log;

/** 远程应用列表*/ 
public class ProgramListView extends Handler implements AdapterView.OnItemClickListener
{
	/** 调试信息标记 */
	private final static String logTag = ProgramListView.class.getSimpleName();
	Context context = null;
	//应用列表控件
	private ListView listWidget = null;
	
	private ProgramActionDialog dialogHandler = null;
	
	public ProgramListView(Context context)
	{
		this.context = context;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		listWidget = (ListView) inflater.inflate(
				R.layout.rdp_apps_list_view, null);
		listWidget.setOnItemClickListener(this);
		
		// The initial dialog is bound to no session or record; onItemClick replaces it with one
		// bound to the tapped item before showing dialog 1.
		dialogHandler = new ProgramActionDialog(this, null, null);
	}
	
	/** 启动RDP主界面 */
	final void startRdpView(Context context, long sessionID)
	{
		Bundle bundle = new Bundle();
		bundle.putLong("sessionID", sessionID);
		Intent intent = new Intent(context, RdpViewActivity.class);
		intent.putExtras(bundle);
		context.startActivity(intent);
	}
	
	
	/** 返回应用列表控件 */
	public View getListWidget()
	{
		return listWidget;
	}
	
	/** 在列表视图中加载应用清单 */
	public void loadPrograms(Context context)
	{
		RdpProgramAdapter programAdpter = new RdpProgramAdapter(context,
				RdpSessionManager.getInstance().collectProgramMap(true));		
		listWidget.setAdapter(programAdpter);
	}
	
	/** 注册监听程序事件 */
	public void registerListener()
	{
		// Registers under code 2 with the manager's sessions; unregisterListener must pass the
		// same code to undo it.
		RdpSessionManager.getInstance().addHandlerToSessions(2, this);
	}
	
	/** 注销监听程序事件 */
	public void unregisterListener()
	{
		RdpSessionManager.getInstance().unregisterFromSessions(2, this);
	}
	
	public ProgramActionDialog getDialogFactory()
	{
		return dialogHandler;
	}
	
	/** 处理列表消息事件 */
	public void handleMessage(Message msg) {
		RdpSession session = (RdpSession) msg.obj;
		// Messages whose session the manager no longer holds are only logged, so late events for a
		// removed session never reach the adapter.
		if (null != session && RdpSessionManager.getInstance().getSessions().
				containsValue(session)) {
			switch (msg.what) {
			case 1:
				((RdpProgramAdapter) listWidget.getAdapter()).updateStatus(
						session, msg.arg1);
				break;
			case 9:
				((RdpProgramAdapter) listWidget.getAdapter()).onProgramEvent(session,
						msg.arg1, msg.arg2);
				break;
			default:
				break;
			}
		} else {
			Log.info(logTag, "program listView handler message, msg obj is null.");
		}
	}
	
	@Override
	public void onItemClick(AdapterView adapterView, View convertView,
			int position, long id) {
		// Each row view carries its RdpProgramRecord as its tag; a row without one is ignored.
		RdpProgramRecord item = (RdpProgramRecord) convertView.getTag();
		
		if(item == null){
			Log.info(logTag, "get rdp record fail, record is null.");
			return;
		}
		
		RdpSession session = RdpSessionManager.getInstance().getSession(
				item.sessionId);
		if(session == null){
			Log.info(logTag, "do not exist session , id is:" + item.sessionId);
			return;
		}
		
		// For rcType 2 or 5, a record with status 4 shows dialog 1 and stops here. Any other
		// status sends command 61475 with the program id, then falls through to the view switch
		// below.
		if(session.getOptions().rcType == 2 || session.getOptions().rcType == 5){
			if(item.status == 4) {
				dialogHandler = new ProgramActionDialog(this, session, item);
				((Activity) context).showDialog(1); 
				return;
			}else{
				session.getClient().sendCommand(61475, item.programId);
			}
		}
		
		// Inside RdpViewActivity the list is hidden and the activity switches to the session. In
		// any other context the list activity, if that is the context, is asked to refresh, and a
		// new RdpViewActivity is started for the session id.
		if (context instanceof RdpViewActivity) {
			((RdpViewActivity) context).hideProgramList();
			if((session.getOptions().rcType == 2 
				|| session.getOptions().rcType == 5)
					&& item.status == 4) {
				return;
			}
			((RdpViewActivity) context).switchSession(session);
		} else {
			if (context instanceof ProgramListActivity) {
				((ProgramListActivity) context).requestRefresh();
			}
			// The activity is started with the manager's context instead of this view's context.
			startRdpView(RdpSessionManager.getInstance().getContext(), session.id);
		}
	}
	
}
