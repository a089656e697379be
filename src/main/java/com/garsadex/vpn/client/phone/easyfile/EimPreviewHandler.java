/*
 * Turns messages posted to the preview activity into UI changes. msg.what picks the case, arg1
 * carries a status word and arg2 a progress value. Several cases end the upload through
 * showUploadFailed, or through a toast followed by closePreview. Others update the progress bar,
 * or hide progress and reset the buttons while the preview stays open. Unknown codes are ignored.
 */
package com.garsadex.vpn.client.phone.easyfile;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import com.garsadex.vpn.client.phone.R;
import com.garsadex.vpn.client.service.utils.logger.Log;

class EimPreviewHandler extends Handler {


    /**
     * the activity which extend this handler
     */
    private final EIMPreviewActivity activity;


    /**
     * Constructor
     *
     * @param activity the activity
     */
    EimPreviewHandler(EIMPreviewActivity activity) {
        this.activity = activity;
    }


    @Override
    public void handleMessage(Message msg) {

        Log.d(EIMPreviewActivity.TAG, "what=" + msg.what);
        switch (msg.what) {

            case 1:

                // The mask keeps only the top four bits: 0x40000123 & 0xf0000000 = 0x40000000
                // matches, while 0x50000000 does not.
                Log.info(EIMPreviewActivity.TAG, "rdp status change:" + msg.arg1);
                // a status of 0x4xxxxxxx means the rdp view is disconnected
                if ((msg.arg1 & 0xf0000000) == 0x40000000) {

                    Log.info(EIMPreviewActivity.TAG, "rdp view is disconnect");
                    // With a session, the task is also cancelled on the channel by taskId,
                    // narrowed to short. Either way the same disconnect message is shown.
                    if (activity.session != null) {
                        activity.session.getClient().getChannels().eimVChannel.cancelTask((short)activity.taskId);
                        activity.showUploadFailed(R.string.disconnect);
                    } else {
                        activity.showUploadFailed(R.string.disconnect);
                    }
                }
                break;

            case 22:
                activity.updateProgress(msg.arg2);
                break;

            case 32:
                activity.showUploadFailed(R.string.network_err);
                break;

            case 28:
                activity.showUploadFailed(R.string.err_statue);
                break;

            case 24:
                // Progress is set to 100 first. If the cancel button is disabled, canceled_failed
                // is shown, otherwise upload_sucess; both paths then close the preview.
                activity.progressBar.setProgress(100);
                if(!activity.cancelButton.isEnabled()) {
                    Toast.makeText(activity, R.string.canceled_failed, Toast.LENGTH_SHORT).show();
                    activity.closePreview();
                } else {
                    Toast.makeText(activity, R.string.upload_sucess, Toast.LENGTH_SHORT).show();
                    activity.closePreview();
                }

                break;

            case 29:
                Toast.makeText(activity, R.string.upload_canceled, Toast.LENGTH_SHORT).show();
                activity.closePreview();
                break;

            case 26:
                // Hides progress and sets upload state 2 without closing the preview.
                activity.progressLayout.setVisibility(View.GONE);
                activity.setUploadState(2);

                Toast.makeText(activity, R.string.picture_exist, Toast.LENGTH_SHORT).show();
                break;

            case 25:
                activity.showUploadFailed(R.string.trans_failed);

                break;

            case 33:
                Toast.makeText(activity, activity.getString(R.string.compress_failed),
                    Toast.LENGTH_LONG).show();
                // Shows the upload button again, hides cancel and progress, and re-enables
                // previewIcon.
                activity.uploadButton.setVisibility(View.VISIBLE);
                activity.cancelButton.setVisibility(View.GONE);
                activity.progressLayout.setVisibility(View.GONE);
                activity.previewIcon.setEnabled(true);
                break;

            default:
                break;
        }
    }
}
