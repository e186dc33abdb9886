/*
 * Builds an MD5 signature over seven fixed parameters, dvid, uid, ckid, app, sdk, wmac and rnd, in
 * that order. Each is written as name=value with no separator, the salt is appended, and the
 * digest is returned as lowercase hex. The Bundle and HashMap overloads produce the same text for
 * the same values.
 */
package com.jalvatia.hound.sign;

import android.os.Bundle;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

/**
 * 请求参数签名
 */
public class RequestSigner {
    static String signSalt = "SIGN_SALT_PLACEHOLDER";

    public static String buildSignature(Bundle parameters) {

        if (parameters == null) {
            return "";
        }

        // 需要加签的参数目前为数个
        StringBuilder sb = new StringBuilder();
        // A missing key appends the text "null", so an absent value and the literal string "null"
        // give the same signature.
        sb.append("dvid=").append(parameters.get("dvid"));
        sb.append("uid=").append(parameters.get("uid"));
        sb.append("ckid=").append(parameters.get("ckid"));
        sb.append("app=").append(parameters.get("app"));
        sb.append("sdk=").append(parameters.get("sdk"));
        sb.append("wmac=").append(parameters.get("wmac"));
        sb.append("rnd=").append(parameters.get("rnd"));
        sb.append(RequestSigner.signSalt);
        return md5(sb.toString());
    }

    public static String buildSignature(HashMap<String, String> parameters) {

        if (parameters == null) {
            return "";
        }

        // 需要加签的参数目前为数个
        StringBuilder sb = new StringBuilder();
        sb.append("dvid=").append(parameters.get("dvid"));
        sb.append("uid=").append(parameters.get("uid"));
        sb.append("ckid=").append(parameters.get("ckid"));
        sb.append("app=").append(parameters.get("app"));
        sb.append("sdk=").append(parameters.get("sdk"));
        sb.append("wmac=").append(parameters.get("wmac"));
        sb.append("rnd=").append(parameters.get("rnd"));
        sb.append(RequestSigner.signSalt);
        return md5(sb.toString());
    }

    /**
     * md5实现.
     */

    public static String md5(String key) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so the hash of non-ASCII values depends
            // on that charset.
            md.update(key.getBytes());

            byte b[] = md.digest();

            int i;

            StringBuffer buf = new StringBuffer();
            for (int offset = 0; offset < b.length; offset++) {
                // Maps the signed byte to 0..255 and pads to two digits: byte -1 becomes 255,
                // written "ff", and 10 becomes "a", padded to "0a", giving 32 characters for the
                // 16-byte digest.
                i = b[offset];
                if (i < 0)
                    i += 256;
                if (Integer.toHexString(i).length() == 1)
                    buf.append("0").append(Integer.toHexString(i));
                else
                    buf.append(Integer.toHexString(i));
            }
            return buf.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return "";
        }
    }

}
