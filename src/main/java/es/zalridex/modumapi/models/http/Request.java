/*
 * Posts a JSON body to SERVER_URL plus the given path, blocks until the answer arrives and parses
 * it. The static lastErrorCode is reset at the start of each call and then set to
 * "E_HTTP_<status>", "E_CONNECTION" or "E_PARSE" on failure. It is one field for every caller, so
 * it always describes the latest call, which is what UserDAO.error falls back to.
 */
package es.zalridex.modumapi.models.http;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Blocking JSON POSTs to the backend. Each call returns the parsed answer (JSONObject or
 * JSONArray) or null, and leaves the outcome in lastErrorCode.
 */
public class Request {

    public static String lastErrorCode = "NO_ERROR";

    public static Object postRequest(String path, JSONObject data) {
        return postRequest(path, data, "utf-8");
    }

    public static Object postRequestCrypt(String path, JSONObject data) {
        return postRequest(path, data);
    }

    public static Object postRequest(String path, JSONObject data, String charset) {
        lastErrorCode = "NO_ERROR";
        HttpURLConnection con = null;
        String body;
        try {
            con = (HttpURLConnection) new URL(ModelConstants.SERVER_URL + path).openConnection();
            con.setConnectTimeout(ModelConstants.TIMEOUT_MS);
            con.setReadTimeout(ModelConstants.TIMEOUT_MS);
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/json; charset=" + charset);
            // A null body is sent as "{}". The length comes from the encoded bytes, not the
            // characters, so "ñ" counts as 2 in utf-8.
            byte[] out = (data == null ? "{}" : data.toString()).getBytes(charset);
            // Fixed-length streaming sends the exact Content-Length.
            con.setFixedLengthStreamingMode(out.length);
            OutputStream os = con.getOutputStream();
            os.write(out);
            os.close();

            int code = con.getResponseCode();
            // Any status other than 200, including 201 or 204, counts as a failure: a 500 gives
            // "E_HTTP_500", and the body is not read.
            if (code != HttpURLConnection.HTTP_OK) {
                lastErrorCode = "E_HTTP_" + code;
                return null;
            }
            InputStream is = con.getInputStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int n;
            while ((n = is.read(chunk)) != -1) buf.write(chunk, 0, n);
            is.close();
            body = buf.toString(charset);
        } catch (Exception e) {
            e.printStackTrace();
            // Covers timeouts after TIMEOUT_MS, unreachable hosts and unknown charset names alike.
            lastErrorCode = "E_CONNECTION";
            return null;
        } finally {
            // Also runs on the early returns, so the connection is released after an HTTP error
            // too.
            if (con != null) con.disconnect();
        }

        // Parsing happens outside the first try, so a bad body gives E_PARSE rather than
        // E_CONNECTION.
        try {
            Object ret = new JSONTokener(body).nextValue();
            // A body that is a bare string or number, or is empty, is rejected and ends as
            // E_PARSE.
            if (ret instanceof JSONObject || ret instanceof JSONArray) return ret;
        } catch (Exception e) {
            e.printStackTrace();
        }
        lastErrorCode = "E_PARSE";
        return null;
    }
}
