/*
 * Handles a choice in the RDP menu dialog. The clicked index is mapped through the item id array
 * given at construction to a string resource id, so that array must follow the dialog's item
 * order.
 */
package com.garsadex.vpn.client.rdp.phone;

import android.content.DialogInterface;

import com.garsadex.vpn.client.phone.R;

// Rdp菜单对话框选中监听类
class RdpMenuItemClickListener implements DialogInterface.OnClickListener
{
    final RdpViewActivity activity;
    final int[] itemIds;

    RdpMenuItemClickListener(RdpViewActivity activityInt, int[] itemIdsInt)
    {
        activity = activityInt;
        itemIds = itemIdsInt;
    }

    public void onClick(DialogInterface dialog, int arg1)
    {
        // 菜单栏按钮恢复默认样式
        activity.toolBar.setButtonChecked(R.id.MenuButton, false);

        // For example, with itemIds {rdp_home, rdp_help} and arg1 equal to 1, the help branch
        // runs.
        switch (itemIds[arg1]) {
        case R.string.rdp_home:
            activity.finish();
            break;

        case R.string.rdp_help:
            // Help opens only when the session state has bit 0x10000000 set; otherwise the session
            // just resumes. The home and orientation choices do not resume the session.
            if ((activity.session.getState() & 0x10000000) != 0) {
                activity.showHelpPage();
                return;
            }

            activity.session.resume();
            break;

        case R.string.rdp_switch_portrait:
        case R.string.rdp_switch_landscape:
            activity.showSwitchOrientationDialog(activity);
            break;

        default:
            activity.session.resume();
            break;
        }
    }
}
