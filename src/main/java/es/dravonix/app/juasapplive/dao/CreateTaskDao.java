/*
 * Sends task JSON objects to the create-task endpoint through Request.postRequest and returns the
 * server's JSON reply, or null. createTask first stamps the object with an _id taken from an MD5
 * digest of the current time plus the task's uid, encoded as web-safe Base64 and cut to 19
 * characters, while createTask2 posts it unchanged. Both reset the shared lastErrorCode at entry
 * and set E_UNKNOWN on failure.
 */
package es.dravonix.app.juasapplive.dao;

import android.app.Activity;

import es.zalridex.modumapi.models.http.Request;
import es.dravonix.app.juasapplive.util.Ascii85Coder;
import es.dravonix.app.juasapplive.util.Base64;
import es.dravonix.app.juasapplive.util.DataStore;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class CreateTaskDao {

    // -------------------------------------------------------------------------
    // # ERROR MANAGEMENT
    // -------------------------------------------------------------------------
    protected static String lastErrorCode = "NO_ERROR";

    public static final String error() {
        // Reports this class's own code when it is not the NO_ERROR literal, otherwise Request's
        // last code, so request-level failures surface here too.
        return (lastErrorCode == "NO_ERROR") ? Request.lastErrorCode : lastErrorCode;
    }

    // -------------------------------------------------------------------------
    // ## CREATE USER TASK
    // -------------------------------------------------------------------------
    private static String toHex(byte[] bsData) {
        int nDataLen = bsData.length, nIter, nValue, nIndex1, nIndex2;
        String sHex = "";

        for (nIter = 0; nIter < nDataLen; nIter++) {
            // Maps the signed byte into 0..255, then emits the high and low nibble separately, so
            // each byte gives two lowercase hex digits: -1 becomes 255 and then ff, 10 becomes 0a.
            nValue = (bsData[nIter] + 256) % 256;
            nIndex1 = nValue >> 4;

            sHex += Integer.toHexString(nIndex1);

            nIndex2 = nValue & 0x0F;

            sHex += Integer.toHexString(nIndex2);
        }

        return sHex;
    }

    /**
     * Adds _id to the caller's task_info before posting it; a missing uid makes getString throw,
     * which sets E_UNKNOWN and returns null.
     */
    public static final JSONObject createTask(Activity activity, JSONObject task_info) {
        lastErrorCode = "NO_ERROR";
        String s1;
        JSONObject ret = null;
        try {
            String nombre = task_info.getString("uid");
            // The time is formatted to the second, with the 0-23 hour.
            SimpleDateFormat s = new SimpleDateFormat("yyyyMMddHHmmss");
            // s1 is the 14-digit timestamp followed by the uid, so at 14:05:09 its time part ends
            // in 140509; two calls for the same uid within one second hash the same string and get
            // the same _id.
            s1 = s.format(new Date());
            s1 = s1 + nombre;

            MessageDigest msg;
            msg = MessageDigest.getInstance("MD5");

            msg.update(s1.getBytes(), 0, s1.length());
            // BigInteger drops leading zero digits, so this hex form can be shorter than 32
            // characters; it is only printed.
            String enteredPassword = new BigInteger(1, msg.digest()).toString(16);

            System.out.println("MD5: " + enteredPassword.length());
            System.out.println("MD5: " + enteredPassword);


            byte[] PlainText = s1.getBytes();
            int nDigestLen = 16;

            byte[] EncryptedText = new byte[nDigestLen];
            MessageDigest Cipher = MessageDigest.getInstance("MD5");

            Cipher.update(PlainText, 0, PlainText.length);
            // Writes the 16-byte MD5 digest of the full byte form of s1 into EncryptedText.
            Cipher.digest(EncryptedText, 0, nDigestLen);

            toHex(EncryptedText);

            String hexBinaryEncoded = Ascii85Coder.encodeBytesToAscii85(
                    EncryptedText);
            hexBinaryEncoded = hexBinaryEncoded.replaceAll("(\\r|\\n)", "");
            if (hexBinaryEncoded.startsWith("<~") && hexBinaryEncoded.endsWith("~>")) {
                hexBinaryEncoded = hexBinaryEncoded.substring(2, hexBinaryEncoded.length() - 2).trim();
            }
            if (hexBinaryEncoded.length() >= 20) {
                hexBinaryEncoded = hexBinaryEncoded.substring(0, hexBinaryEncoded.length() - 1).trim();
            }
            System.out.println("MD5 85: " + hexBinaryEncoded.length());
            System.out.println("MD5 85: " + hexBinaryEncoded);

            hexBinaryEncoded = Base64.encodeWebSafe(EncryptedText, false);
            // Standard Base64 of 16 bytes takes at least 22 characters, so this branch keeps only
            // the first 19 as the id.
            if (hexBinaryEncoded.length() >= 20) {
                hexBinaryEncoded = hexBinaryEncoded.substring(0, 19).trim();
            }
            System.out.println("MD5 16: " + hexBinaryEncoded.length());
            System.out.println("MD5 16: " + hexBinaryEncoded);

            hexBinaryEncoded = hexBinaryEncoded.replace(" ", "");

            task_info.put("_id", hexBinaryEncoded);

            Object res = Request.postRequest(DataStore.CREATE_TASK_URL, task_info, "utf-8");
            if (res != null)
                ret = (JSONObject) res;
        } catch (NoSuchAlgorithmException ex) {
            ex.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
            lastErrorCode = "E_UNKNOWN";
        }
        return ret;
    }

    /**
     * Posts task_info as given, with no _id added; a reply that is not a JSONObject throws
     * ClassCastException and is reported as E_UNKNOWN.
     */
    public static final JSONObject createTask2(Activity activity, JSONObject task_info) {
        lastErrorCode = "NO_ERROR";
        JSONObject ret = null;
        try {
            Object res = Request.postRequest(DataStore.CREATE_TASK_URL, task_info, "utf-8");
            if (res != null)
                ret = (JSONObject) res;
        } catch (Exception e) {
            e.printStackTrace();
            lastErrorCode = "E_UNKNOWN";
        }
        return ret;
    }
}
