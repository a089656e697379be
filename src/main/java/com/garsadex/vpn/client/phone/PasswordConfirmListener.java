package com.garsadex.vpn.client.phone;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.EditText;

import com.garsadex.vpn.client.service.auth.CertExistsException;
import com.garsadex.vpn.client.service.auth.InvalidCertException;

import java.io.IOException;

/**
 * Imports the chosen file with the typed password; on success the screen closes with RESULT_OK,
 * else the matching error dialog (2 wrong password, 3 invalid certificate, 4 exists) shows.
 */
class PasswordConfirmListener implements DialogInterface.OnClickListener
{
    final ImportCertActivity activity;
    final EditText passwordText;

    PasswordConfirmListener(ImportCertActivity activity, EditText passwordText)
    {
        this.activity = activity;
        this.passwordText = passwordText;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        try
        {
            activity.loadPkcs12Cert(activity.selectedFile, passwordText.getText().toString());
            activity.setResult(Activity.RESULT_OK);
            activity.finish();
        }
        catch (IOException e)
        {
            activity.showDialog(2);
        }
        catch (InvalidCertException e)
        {
            activity.showDialog(3);
        }
        catch (CertExistsException e)
        {
            activity.showDialog(4);
        }
    }
}
