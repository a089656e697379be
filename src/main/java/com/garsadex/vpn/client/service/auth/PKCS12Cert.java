/*
 * Loads a PKCS#12 file with its password and keeps the store, the chosen alias and that password.
 * It can then write the certificate and its key into a new store under another password. Stored
 * copies are saved with getCryptKey() as the password, and the static getCertUserName(path) uses
 * the same key to reopen them. Security errors reach callers as an IOException with the cause
 * inside.
 */
package com.garsadex.vpn.client.service.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.garsadex.vpn.client.service.manager.SFApplication;
import com.garsadex.vpn.client.service.utils.logger.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

/**
 * A PKCS#12 client certificate. Stored copies are encrypted with getCryptKey(), a key made once
 * per installation and kept in the app's private preferences.
 */
public class PKCS12Cert
{
    private static final String TAG = "PKCS12Cert";

    private final KeyStore keyStore;
    private final String alias;
    private final X509Certificate certificate;
    private final char[] password;

    /**
     * @throws IOException the file cannot be read or the password is wrong
     * @throws InvalidCertException the store holds no X.509 certificate
     */
    public PKCS12Cert(File file, String password) throws IOException, InvalidCertException
    {
        // A null password becomes an empty char array. The same array opens the store here and
        // unlocks its private key in save.
        this.password = password == null ? new char[0] : password.toCharArray();
        try (InputStream in = new FileInputStream(file))
        {
            keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(in, this.password);
            String found = null;
            X509Certificate cert = null;
            for (Enumeration<String> aliases = keyStore.aliases(); aliases.hasMoreElements();)
            {
                String name = aliases.nextElement();
                Certificate c = keyStore.getCertificate(name);
                // The first X.509 certificate is taken, but a later one under a key entry replaces
                // it. With aliases [ca, user] where only user is a key entry, the result is user
                // in either order. Among several key entries, the last one seen wins.
                if (c instanceof X509Certificate && (cert == null || keyStore.isKeyEntry(name)))
                {
                    found = name;
                    cert = (X509Certificate) c;
                }
            }
            // A store that opens but holds no X.509 certificate fails here. A wrong password has
            // already failed inside load.
            if (cert == null)
                throw new InvalidCertException();
            alias = found;
            certificate = cert;
        }
        catch (GeneralSecurityException e)
        {
            throw new IOException(e);
        }
    }

    /** Writes the store to file, encrypted with key. */
    public void save(File file, String key) throws IOException
    {
        char[] newPassword = key.toCharArray();
        try
        {
            KeyStore out = KeyStore.getInstance("PKCS12");
            // load(null, null) initialises an empty store, which is needed before entries can be
            // set.
            out.load(null, null);
            Certificate[] chain = keyStore.getCertificateChain(alias);
            // The private key is unlocked with the load password, and the new store protects it
            // with key instead.
            Key privateKey = keyStore.isKeyEntry(alias) ? keyStore.getKey(alias, password) : null;
            // Without both a key and a chain, only the chosen certificate is written, as a
            // certificate entry.
            if (privateKey != null && chain != null)
                out.setKeyEntry(alias, privateKey, newPassword, chain);
            else
                out.setCertificateEntry(alias, certificate);
            try (OutputStream stream = new FileOutputStream(file))
            {
                out.store(stream, newPassword);
            }
        }
        catch (GeneralSecurityException e)
        {
            throw new IOException(e);
        }
    }

    public String getSubject()
    {
        return certificate.getSubjectX500Principal().getName();
    }

    /** The CN of the subject (RFC 2253: "CN=user,O=..."), or null. */
    public String getCertUserName()
    {
        String subject = getSubject();
        StringBuilder part = new StringBuilder();
        // The loop runs one step past the end with a virtual ',' so that the last RDN is checked
        // too. A backslash copies the next character literally, and '+' splits multi-valued RDNs.
        // Example: "CN=a\,b,O=x" gives "a,b". The match on "CN=" ignores case.
        for (int i = 0; i <= subject.length(); i++)
        {
            char c = i < subject.length() ? subject.charAt(i) : ',';
            if (c == '\\' && i + 1 < subject.length())
            {
                part.append(subject.charAt(++i));
            }
            else if (c == ',' || c == '+')
            {
                String rdn = part.toString().trim();
                if (rdn.regionMatches(true, 0, "CN=", 0, 3))
                    return rdn.substring(3);
                part.setLength(0);
            }
            else
            {
                part.append(c);
            }
        }
        return null;
    }

    /** The certificate, DER in Base64. */
    String getEncodedCertificate() throws GeneralSecurityException
    {
        return Base64.encodeToString(certificate.getEncoded(), Base64.NO_WRAP);
    }

    /** The CN of a stored certificate (encrypted with getCryptKey()), or null. */
    public static String getCertUserName(String path)
    {
        try
        {
            // Any failure, such as a missing file or a store not saved with this key, is logged
            // and yields null.
            return new PKCS12Cert(new File(path), getCryptKey()).getCertUserName();
        }
        catch (Exception e)
        {
            Log.w(TAG, "read stored cert failed: " + path, e);
            return null;
        }
    }

    /**
     * The method is synchronized so that two first calls cannot each create and store a different
     * key. The key is 24 random bytes in Base64 (32 characters), and commit writes it
     * synchronously before it is returned. If the preference is lost, a new key is made, and
     * copies saved under the old key no longer open.
     */
    public static synchronized String getCryptKey()
    {
        SharedPreferences prefs = SFApplication.getAppContext().getSharedPreferences("cert_store", Context.MODE_PRIVATE);
        String key = prefs.getString("crypt_key", null);
        if (key == null)
        {
            byte[] random = new byte[24];
            new SecureRandom().nextBytes(random);
            key = Base64.encodeToString(random, Base64.NO_WRAP);
            prefs.edit().putString("crypt_key", key).commit();
        }
        return key;
    }
}
