/*
 * Backs the list of remote programs across all RDP sessions. The session manager's collected
 * program map supplies the records, and the map's value order gives the row positions. Each built
 * row is remembered per record in itemViews, so session and program events can update the matching
 * row in place. A delete click either sends a command to end the program or closes the record's
 * whole session; when closing leaves no programs, a hosting program list activity is finished.
 */
package com.garsadex.vpn.client.rdp.phone;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsadex.vpn.client.phone.R;
import com.garsadex.vpn.client.phone.resource.ProgramListActivity;
import com.garsadex.vpn.client.rdp.RdpSessionManager;
import com.garsadex.vpn.client.rdp.session.RdpProgramRecord;
import com.garsadex.vpn.client.rdp.session.RdpSession;
import com.garsadex.vpn.client.service.utils.logger.Log;
import com.garsadex.vpn.rdp.proto.RdpProgramInfo;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

// 远端应用列表适配器
public class RdpProgramAdapter extends BaseAdapter implements View.OnClickListener {
    private static final String TAG = "d";

    private Context mContext = null;

    /**
     * programs maps to RdpProgramRecord values whose iteration order sets list positions;
     * itemViews maps each record to the last row view built for it.
     */
    private Map programs = null;
    private Map itemViews = null;
    /**
     * Set whenever programs is reloaded; the next getView then drops all remembered rows, so rows
     * from the old map are no longer updated.
     */
    private boolean dataChanged = false;

    // 程序状态颜色
    private static final int[] STATUS_COLORS = {
        Color.BLACK, Color.BLACK, Color.GRAY, Color.GREEN, Color.RED, Color.RED, Color.BLACK, Color.RED, Color.RED,
    };

    public RdpProgramAdapter(Context context, Map programList)
    {
        mContext = context;

        programs = programList;
        // A TreeMap without a comparator orders its keys by natural order, so RdpProgramRecord
        // must be Comparable or put throws ClassCastException.
        itemViews = new TreeMap();
    }

    // 获取程序状态对应的字符串
    private String getStatusText(int status)
    {
        String[] stateList = mContext.getResources().getStringArray(R.array.rdp_record_status);

        // A status past the end of the array falls back to entry 0; for example, with 9 entries,
        // status 12 shows entry 0.
        if (status >= stateList.length) {
            status = 0;
        }

        return stateList[status];
    }

    // 绑定程序图标
    private void bindIcon(View view, RdpProgramRecord record)
    {
        ImageView iconView = (ImageView) view.findViewById(R.id.RdpAppsIcon);
        iconView.setImageDrawable(record.icon);
    }

    // 结束程序
    private void closeRecordSession(RdpSession session, RdpProgramRecord record)
    {
        // Handle 0 marks the record as closed, and both event handlers skip such records, so later
        // events for it are ignored.
        record.handle = 0;

        RdpSessionManager rdp = RdpSessionManager.getInstance();
        // Closing goes through the manager by session id, so it ends the whole session, not just
        // this program.
        rdp.closeSession(record.sessionId);

        // Inside the RDP view activity, the toolbar's session count is refreshed and the view
        // moves on from the closed session.
        if (mContext instanceof RdpViewActivity) {
            ((RdpViewActivity) mContext).getToolBar().refreshSessionCount();
            ((RdpViewActivity) mContext).switchToNextSession(session);
        }

        // The map is reloaded after the close, and the flag makes getView rebuild every row.
        programs = rdp.collectProgramMap(false);
        dataChanged = true;

        // 列表为空，关闭程序列表界面
        if (programs.size() == 0) {
            // With no programs left, a hosting ProgramListActivity is finished; otherwise the list
            // is redrawn.
            if (mContext instanceof ProgramListActivity) {
                ((ProgramListActivity) mContext).finish();
            }
        } else {
            notifyDataSetChanged();
        }
    }

    // 判断会话中是否已无可见程序和托盘程序
    private boolean isIdle(RdpSession session)
    {
        // Counts the programs that are not hidden and have a non-empty title, iterating under the
        // map's lock; the session is idle only when that count and the tray count are both zero.
        int cnt = 0;
        int trayCnt = 0;

        synchronized (session.getClient().getSessionInfo().rdpProgramMap) {
            Iterator it = session.getClient().getSessionInfo().rdpProgramMap.values().iterator();
            while (it.hasNext()) {
                RdpProgramInfo prog = (RdpProgramInfo) it.next();
                if (prog.hidden || prog.title.length() == 0) {
                    continue;
                }

                cnt++;
            }
        }

        trayCnt = session.getClient().getSessionInfo().getTrayCount();
        return (cnt == 0 && trayCnt == 0);
    }

    private void bindTitle(View view, RdpProgramRecord record)
    {
        TextView titleText = (TextView) view.findViewById(R.id.TitleTextView);
        titleText.setText(record.title);
    }

    private void bindError(View view, RdpProgramRecord record)
    {
        // Only logs status 2, then binds the row like any other status.
        if (record.status == 2) {
            Log.info(TAG, "program errror!");
        }

        bindStatus(view, record);
    }

    private void bindStatus(View view, RdpProgramRecord record)
    {
        ImageView delView = (ImageView) view.findViewById(R.id.DelImageView);
        TextView statusView = (TextView) view.findViewById(R.id.StatusTextView);

        // 状态 1 时显示删除按钮，其余状态显示状态文字
        if (record.status == 1) {
            // Status 1 shows the delete button with the record as its tag, and onClick below reads
            // that tag back.
            delView.setVisibility(View.VISIBLE);
            statusView.setVisibility(View.INVISIBLE);

            delView.setOnClickListener(this);
            delView.setTag(record);
        } else {
            delView.setVisibility(View.INVISIBLE);
            statusView.setVisibility(View.VISIBLE);

            statusView.setText(getStatusText(record.status));
            // The color index is checked against the table; status 3 shows green, and 9 or more
            // falls back to entry 0, black.
            statusView.setTextColor(record.status < STATUS_COLORS.length ?
                STATUS_COLORS[record.status] : STATUS_COLORS[0]);
        }
    }

    // 更新会话全局状态
    public void updateStatus(RdpSession session, int progState)
    {
        if (session == null) {
            return;
        }

        // The loop walks a snapshot of the keys, so rows added while it runs are not visited.
        Object[] recArray = itemViews.keySet().toArray();
        for (Object objRecord : recArray) {
            RdpProgramRecord record = (RdpProgramRecord) objRecord;

            // Only open records of the given session are updated.
            if (record.sessionId != session.id || record.handle == 0) {
                continue;
            }

            // 会话关闭，结束该程序记录
            if (progState == 0x40000001) {
                closeRecordSession(session, record);
                // Stop after the first match, because closeRecordSession has already closed the whole
                // session and reloaded programs.
                break;
            }

            View view = (View) itemViews.get(record);
            int status = 0;

            // The row status is derived from the state bits. With bit 0x10000000 set, it comes
            // from the program's info, or is 1 if the session no longer lists the program, which
            // shows the delete button. Otherwise bit 0x20000000 gives 8, and any other state gives
            // 7; for example, progState 0x20000000 yields 8, drawn as red text.
            if ((progState & 0x10000000) != 0) {
                synchronized (session.getClient().getSessionInfo().rdpProgramMap) {
                    RdpProgramInfo prog = (RdpProgramInfo) session.getClient()
                        .getSessionInfo().rdpProgramMap
                        .get(record.programId);
                    status = (prog == null ? 1 : prog.status);
                }

            } else if ((progState & 0x20000000) != 0) {
                status = 8;
            } else {
                status = 7;
            }

            record.status = status;
            bindStatus(view, record);
        }

        // The list is redrawn once, after all rows are updated.
        notifyDataSetChanged();
    }

    // 程序状态变化时执行的回调函数
    public void onProgramEvent(RdpSession session, long progId, int event)
    {
        if (session == null) {
            return;
        }

        // 重新载入程序列表
        if (event == 1 || event == 6) {
            // Events 1 and 6 reload the whole list from the manager and skip the per-row loop
            // below.
            if (mContext instanceof RdpViewActivity) {
                ((RdpViewActivity) mContext).getToolBar().refreshSessionCount();
            }

            programs = RdpSessionManager.getInstance().collectProgramMap(false);
            dataChanged = true;

            // 刷新界面
            notifyDataSetChanged();
            return;
        }

        Object[] recArray = itemViews.keySet().toArray();
        for (Object objRecord : recArray) {
            RdpProgramRecord record = (RdpProgramRecord) objRecord;

            // Only the open record for this session and program id is touched.
            if (session.id != record.sessionId ||
                record.programId != progId ||
                record.handle == 0) {
                continue;
            }

            View view = (View) itemViews.get(record);
            RdpProgramInfo prog = null;

            switch (event) {
                case 2:
                    // 会话中已无程序时结束该程序记录
                    if (isIdle(session)) {
                        closeRecordSession(session, record);
                        // Unlike updateStatus, this continues to the next record instead of
                        // stopping.
                        continue;
                    }
                    if (mContext instanceof RdpViewActivity) {
                        ((RdpViewActivity) mContext).getToolBar().refreshSessionCount();
                    }

                    // While programs remain, event 2 reloads the program map and the session
                    // count, and the rows rebuild on the next getView.
                    programs = RdpSessionManager.getInstance().collectProgramMap(false);
                    dataChanged = true;
                    break;

                // 更新列表标题
                case 3:
                    // Events 3, 4 and 5 read the program's info under the lock and copy one field
                    // (title, icon or status) into the record, then rebind only that part of the
                    // row. A program no longer in the map leaves the row unchanged.
                    synchronized (session.getClient().getSessionInfo().rdpProgramMap) {
                        prog = (RdpProgramInfo) session.getClient().getSessionInfo().rdpProgramMap.get
                            (progId);
                    }
                    if (prog != null) {
                        record.title = prog.title;
                        bindTitle(view, record);
                    }
                    break;

                // 更新列表图标
                case 4:
                    synchronized (session.getClient().getSessionInfo().rdpProgramMap) {
                        prog = (RdpProgramInfo) session.getClient().getSessionInfo().rdpProgramMap.get
                            (progId);
                    }
                    if (prog != null) {
                        record.icon = prog.icon;
                        bindIcon(view, record);
                    }
                    break;

                // 更新列表状态
                case 5:
                    synchronized (session.getClient().getSessionInfo().rdpProgramMap) {
                        prog = (RdpProgramInfo) session.getClient().getSessionInfo().rdpProgramMap.get
                            (progId);
                    }
                    if (prog != null) {
                        record.status = prog.status;
                        bindError(view, record);
                    }
                    break;

                default:
                    break;
            }
        }

        // Redraws even when no record matched.
        notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
        return programs.size();
    }

    @Override
    public Object getItem(int position)
    {
        // Returns null for every position; rows carry their record in the view tag instead.
        return null;
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // 列表数据改变时重建Item视图
        if (dataChanged) {
            // After a reload, only rows drawn since then are kept in itemViews.
            itemViews.clear();
            dataChanged = false;
        }

        if (position < 0 && position >= programs.size()) {
            return convertView;
        }

        // The position indexes the map's values in iteration order; the array is rebuilt on each
        // call.
        RdpProgramRecord record = (RdpProgramRecord) programs.values().toArray()[position];

        LayoutInflater inflater = LayoutInflater.from(mContext);
        // A new row is inflated every time rather than reusing convertView, so each record keeps
        // its own row view in itemViews.
        View view = inflater.inflate(R.layout.rdp_apps_list_item, parent, false);
        view.setTag(record);

        ImageView imageView = (ImageView) view.findViewById(R.id.RdpAppsIcon);
        imageView.setImageDrawable(record.icon);

        TextView titleView = (TextView) view.findViewById(R.id.TitleTextView);
        titleView.setText(record.title);

        bindStatus(view, record);

        // Statuses 2 and 5 turn on the record's status watcher with this adapter; any other status
        // turns it off.
        if (record.status == 2 || record.status == 5) {
            record.setStatusWatcher(true, this);
        } else {
            record.setStatusWatcher(false, null);
        }

        // The last row built for a record replaces any earlier one.
        itemViews.put(record, view);
        return view;
    }

    public void onClick(View view)
    {
        RdpProgramRecord record = (RdpProgramRecord) view.getTag();
        // The tag set in bindStatus gives the record, and its status becomes 2 before anything
        // else, even if the session is then found missing.
        record.status = 2;

        RdpSessionManager rdp = RdpSessionManager.getInstance();

        RdpSession session = rdp.getSession(record.sessionId);
        if (session == null) {
            Log.info(TAG, "do not exist session, id is:" + record.sessionId);
            return;
        }

        int phase = rdp.getConnectState();
        int rcType = session.getOptions().rcType;

        // If the manager's connect state is below 4, or the session's rcType is 1, 3 or 4, the
        // record's whole session is closed. Otherwise command 61474 is sent with the program id
        // and the row shows status 2; for example, state 3 always closes the session.
        if (phase < 4 || rcType == 1 ||
            rcType == 3 || rcType == 4) {
            closeRecordSession(session, record);
        } else {
            // 删除指定程序
            session.getClient().sendCommand(61474, record.programId);

            // bindStatus finds the delete image and status text by id under the given view, so
            // both must sit under the delete image's parent.
            View parent = (View) view.getParent();
            bindStatus(parent, record);
        }
    }
}
