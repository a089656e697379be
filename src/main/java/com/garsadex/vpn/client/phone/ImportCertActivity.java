/*
 * Lets the user browse external storage for a PKCS#12 certificate file and import it into the
 * app's private storage. onCreate builds a list backed by CertListAdapter2 and opens the external
 * storage root; item clicks go to CertItemClickListener, which receives this activity. Four
 * managed dialogs, keyed 1 to 4 in onCreateDialog, cover the password prompt, a wrong-password
 * retry, an invalid certificate and a name clash. loadPkcs12Cert parses, checks and stores the
 * chosen file, and reports each failure to its caller as an exception. Back clears selectedFile
 * and finishes with RESULT_CANCELED.
 */
package com.garsadex.vpn.client.phone;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garsadex.vpn.client.phone.utils.ProcessUtils;
import com.garsadex.vpn.client.service.auth.CertExistsException;
import com.garsadex.vpn.client.service.auth.InvalidCertException;
import com.garsadex.vpn.client.service.auth.PKCS12Cert;
import com.garsadex.vpn.client.service.config.ClientService;
import com.garsadex.vpn.client.service.utils.PasswordCipher;
import com.garsadex.vpn.client.service.utils.logger.Log;

import java.io.File;
import java.io.IOException;

public class ImportCertActivity extends Activity
{
    private CertListAdapter2 certAdapter;
    private TextView titleView;
    /**
     * The chosen certificate file; onCreate and the Back key both reset it to null.
     */
    File selectedFile;
    /**
     * Read by openDirectory, which passes importMode == 0 to the adapter; onCreate sets it to 0
     * before opening the first directory.
     */
    int importMode;

    /**
     * Builds dialog 1 from the certpass_dialog layout. Its password field is handed to
     * PasswordConfirmListener, so OK can read the typed text, while the Cancel button and a
     * dismissal by Back go to separate listeners. Because the activity reuses managed dialogs,
     * onPrepareDialog empties the field each time the dialog is shown again.
     */
    private Dialog createPasswordDialog()
    {
        AlertDialog.Builder builder;
        AlertDialog alert;
        LayoutInflater inflater = LayoutInflater.from(this);
        View passwordLayout = inflater.inflate(R.layout.certpass_dialog, null);

        EditText passwordText = (EditText) passwordLayout.findViewById(R.id.certpass_edtPassword);

        builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.cert_import_import);
        builder.setView(passwordLayout);
        builder.setPositiveButton(R.string.ok, new PasswordConfirmListener(this, passwordText));

        builder.setNegativeButton(R.string.cancel, new PasswordCancelListener(this));
        builder.setOnCancelListener(new PasswordDialogCancelListener(this));

        alert = builder.create();

        return alert;
    }

    /**
     * Parses pkcs12File with the password and rejects it in two cases: a file of the same name is
     * already in app-private storage, or the subject has no user name. Otherwise it saves the
     * certificate there, encrypted with PKCS12Cert.getCryptKey(). The file is written only after
     * both checks pass, so a rejected import leaves storage unchanged.
     */
    final PKCS12Cert loadPkcs12Cert(File pkcs12File, String password) throws CertExistsException, InvalidCertException, IOException
    {
        try
        {
            // Parsing comes first, so a bad password or unreadable file fails here even when a
            // file of that name already exists.
            PKCS12Cert cert = new PKCS12Cert(pkcs12File, password);

            // getFileStreamPath maps the bare name into the app's files directory, so "a.p12"
            // picked from any folder clashes with an earlier "a.p12" from another folder.
            File outfile = getFileStreamPath(pkcs12File.getName());

            if (outfile.exists())
            {
                Log.w("ImportCert", "Cert file of same name detected: " + pkcs12File.getName());
                throw new CertExistsException();
            }

            // A null user name is taken to mean the subject lacks a CN; the subject is logged to
            // show what was found.
            if (cert.getCertUserName() == null)
            {
                Log.w("ImportCert", "Can't find CN field in certificate. SUBJECT = " + cert.getSubject());
                throw new InvalidCertException();
            }

            cert.save(outfile, PKCS12Cert.getCryptKey());

            return cert;

        }
        catch (IOException e)
        {
            // Each catch logs at its own level and rethrows the same exception. The
            // InvalidCertException from the CN check also passes through the next catch, so it is
            // logged twice.
            Log.d("ImportCert", "CertificateException (wrong password?)", e);
            throw e;
        }
        catch (InvalidCertException e)
        {
            Log.w("ImportCert", "No X.509 certificate found in PKCS12 key store", e);
            throw e;
        }
        catch (Exception e)
        {
            Log.e("ImportCert", "Failed reading PKCS12 certificate", e);
            throw e;
        }
    }

    /**
     * Called from onPrepareDialog for dialog 1, so a reopened prompt never shows the previous
     * attempt's password.
     */
    private void clearPassword(Dialog dialog)
    {
        EditText edit = (EditText) dialog.findViewById(R.id.certpass_edtPassword);
        edit.setText("");
    }

    /**
     * Points the list at dir and shows its absolute path in the fake title bar, since the window
     * title is turned off.
     */
    void openDirectory(File dir)
    {
        certAdapter.setDirectory(dir, importMode == 0);
        setTitleText(dir.getAbsolutePath());
    }

    private void setTitleText(CharSequence cs)
    {
        titleView.setText(cs);
    }

    /**
     * Dialog 2: Retry and Cancel go to listeners that receive this activity. With
     * setCancelable(false), Back cannot close it, so one of the two buttons must be chosen.
     */
    private Dialog createWrongPasswordDialog()
    {
        AlertDialog.Builder builder;
        AlertDialog alert;

        builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.info);
        builder.setMessage(R.string.cert_import_password_wrong);
        builder.setIcon(android.R.drawable.ic_dialog_alert);

        builder.setPositiveButton(R.string.cert_import_retry, new WrongPasswordRetryListener(this));

        builder.setNegativeButton(R.string.cancel, new WrongPasswordCancelListener(this));

        builder.setCancelable(false);

        alert = builder.create();
        return alert;
    }

    /**
     * Dialog 3 cannot be cancelled and has a single OK, handled by InvalidCertOkListener.
     */
    private Dialog createInvalidCertDialog()
    {
        AlertDialog.Builder builder;
        AlertDialog alert;

        builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.info);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setMessage(R.string.cert_import_invalid_cert);

        builder.setCancelable(false);

        builder.setPositiveButton(R.string.ok, new InvalidCertOkListener(this));

        alert = builder.create();
        return alert;
    }

    /**
     * Dialog 4 uses the info icon rather than the alert icon; its OK goes to CertExistsOkListener.
     */
    private Dialog createCertExistsDialog()
    {
        AlertDialog.Builder builder;
        AlertDialog alert;

        builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.info);
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setMessage(R.string.cert_import_cert_exists);

        builder.setCancelable(false);

        builder.setPositiveButton(R.string.ok, new CertExistsOkListener(this));

        alert = builder.create();
        return alert;
    }

    public void onCreate(Bundle savedInstanceState)
    {
        // When the client service reports a crash or the password cipher needs a restart, the
        // screen is not built. super.onCreate(null) is still required by Activity and drops any
        // saved state, then control goes to the welcome activity. titleView and certAdapter stay
        // null on this path.
        if ((ClientService.getInstance().isCrashed()) || (PasswordCipher.needsRestart()))
        {
            super.onCreate(null);
            Log.w("ImportCert", "EC has crash. so restart");
            ProcessUtils.openWelcomeActivity(this);
            return;
        }

        super.onCreate(savedInstanceState);
        // requestFeature must run before setContentView, or Android throws.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawableResource(R.drawable.bg_white);
        setContentView(R.layout.import_cert);

        titleView = (TextView) findViewById(R.id.fake_title);

        certAdapter = new CertListAdapter2(this);
        ((ListView) findViewById(R.id.importcert_list)).setAdapter(certAdapter);
        CertItemClickListener l = new CertItemClickListener(this);
        ((ListView) findViewById(R.id.importcert_list)).setOnItemClickListener(l);

        selectedFile = null;

        // Browsing starts at the external storage root, in import mode 0.
        File dir = Environment.getExternalStorageDirectory();

        importMode = 0;
        openDirectory(dir);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back cancels the import; any other key returns false, so it is reported as not handled
        // here.
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_BACK:
                selectedFile = null;
                setResult(RESULT_CANCELED);
                finish();
                return true;
        }
        return false;
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Ids 1 to 4 map to the four builders; any other id gives null.
        Dialog dialog = null;
        switch (id)
        {
            case 1:
                dialog = createPasswordDialog();
                break;
            case 2:
                dialog = createWrongPasswordDialog();
                break;
            case 3:
                dialog = createInvalidCertDialog();
                break;
            case 4:
                dialog = createCertExistsDialog();
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Only the password prompt needs resetting, because the other dialogs show fixed text.
        switch (id)
        {
            case 1:
                clearPassword(dialog);
                break;
        }
    }
}
