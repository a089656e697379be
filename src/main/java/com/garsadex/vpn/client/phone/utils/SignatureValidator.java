/*
 * Compares the MD5 of the app's first signing certificate with a fixed expected value, as a
 * lowercase hex string. isSignatureValid builds a validator for the given context, which reads the
 * package's signature and hashes it with md5Hex. The result is then compared ignoring case. If the
 * package lookup or the MD5 algorithm fails, an empty string is produced, which never matches, so
 * the check returns false.
 */
package com.garsadex.vpn.client.phone.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import com.garsadex.vpn.client.service.utils.logger.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 签名校验类
 */
public class SignatureValidator {

    /** 期望的应用签名md5值 */
    private static final String EXPECTED_SIGNATURE_MD5 = "02c3b91ecb5304b2de41a6be56abf60a";
    
    /**
     * 应用主上下文参数
     */
    private Context context;

    /**
     * 
     * 描述：构造方法
     * @param context 应用主上下文参数
     */
    public SignatureValidator(Context context) {
        this.context = context;
    }

    /**
     * 描述：获取签名md5值
     * @return 签名md5值
     */
    private String getSignatureMd5() {
        String result = "";
        try {
            // Only the first entry of the signatures array is hashed; any other signers are
            // ignored.
            result = md5Hex(context.getPackageManager().getPackageInfo(context.getPackageName(), 64)
                    .signatures[0].toByteArray());
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("SignatureValidator", "getSignMd5Str error", e);
        }
        return result;
    }

    /**
     * 描述：使用md5处理
     * @param bArray 指定字节数组
     * @return 处理后的字符串
     */
    public static String md5Hex(byte[] bArray) {
        StringBuilder stringBuilder = new StringBuilder();
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.reset();
            md5.update(bArray);
            byte [] resultMd5 = md5.digest();
            for(byte b: resultMd5) {
                // Masking turns a signed byte into 0–255, so -1 becomes 255 and is written "ff". A
                // value below 16 gives a single hex digit and gets a leading "0", for example 10
                // gives "0a". Every byte thus adds exactly two characters, or 32 in all for MD5.
                int value = (b & 0xFF);
                if(Integer.toHexString(value).length() == 1) {
                    stringBuilder.append("0").append(Integer.toHexString(value));
                } else {
                    stringBuilder.append(Integer.toHexString(value));
                }
            }
        } catch (NoSuchAlgorithmException e) {
            Log.e("SignatureValidator", "encryptionMD5 failed.", e);
        }
        return stringBuilder.toString();
    }
    
    /**
     * 
     * 描述：检查签名是否被重新打包 
     * @param context 应用主上下文参数
     * @return 如果未被重新打包， 返回 true
     */
    public static boolean isSignatureValid(Context context) {
        SignatureValidator validator = new SignatureValidator(context);
        String hashStr = validator.getSignatureMd5();

        // equalsIgnoreCase accepts an uppercase hash as well. On a mismatch, the computed hash is
        // logged before false is returned.
        if (!EXPECTED_SIGNATURE_MD5.equalsIgnoreCase(hashStr)) {
            Log.i("SignatureValidator", "hash str:" + hashStr);
            return false;
        }
        return true;
    }
}
