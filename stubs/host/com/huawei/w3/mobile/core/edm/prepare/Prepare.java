/*
 * Stand-in for the host framework's EDM (document store) preparation, com.huawei.w3.mobile.core.edm.prepare.Prepare:
 * execute() fetches the access token of a token URL ahead of the first upload or download. It also holds what
 * the other EDM stand-ins (MPUploadManager, MPDownloadManager, EDMUrl) share: the token cache, the document-store
 * routes of the platform stand-in and the request headers.
 *
 * Routes (gateway = MPUtils.getProxy()):
 *   token     GET <token URL as the code builds it>                              -> {"token":"..."}
 *   upload    POST {gateway}/m/Service/MEAPRESTServlet?service=edm&upload?token=&docType=&docName=   body = file bytes
 *                                                                                -> {"docId":"...",...}
 *   download  GET  {gateway}/m/Service/MEAPRESTServlet?service=edm&download?token=&docId=[&thumb=WxH]
 *             optional "Range: bytes=<from>-"                                    -> 200 or 206 with the bytes
 * Values are percent-encoded (UTF-8, a space as %20); a 401 answer means the token is no longer known: drop it and fetch a new one.
 */
package com.huawei.w3.mobile.core.edm.prepare;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import com.huawei.w3.mobile.core.http.exception.MPHttpException;
import com.huawei.w3.mobile.core.utility.Commons;
import com.huawei.w3.mobile.core.utility.MPUtils;

public class Prepare {

    /** Tokens by user and token URL. */
    private static final Map<String, String> TOKENS = new HashMap<String, String>();

    private final String tokenUrl;

    public Prepare(String tokenUrl) {
        this.tokenUrl = tokenUrl;
    }

    /** Fetches the token of the token URL (blocking) and keeps it for the transfers that name that URL. */
    public void execute() throws MPHttpException {
        try {
            fetchToken(tokenUrl);
        } catch (StatusException e) {
            throw new MPHttpException(e.status, e.getMessage());
        } catch (IOException e) {
            throw new MPHttpException(MPHttpException.NETWORK_ERROR, "token request failed", e);
        }
    }

    /** The kept token of the token URL, fetched first when there is none. */
    public static String getToken(String tokenUrl) throws IOException {
        synchronized (TOKENS) {
            String token = TOKENS.get(key(tokenUrl));
            if (token != null) {
                return token;
            }
        }
        return fetchToken(tokenUrl);
    }

    /** Forgets the token of the token URL after the store refused it. */
    public static void dropToken(String tokenUrl) {
        synchronized (TOKENS) {
            TOKENS.remove(key(tokenUrl));
        }
    }

    private static String key(String tokenUrl) {
        return Commons.getUserName() + '\n' + tokenUrl;
    }

    private static String fetchToken(String tokenUrl) throws IOException {
        if (tokenUrl == null) {
            throw new IOException("no token URL");
        }
        HttpURLConnection conn = openConnection(tokenUrl);
        try {
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new StatusException(code, "token request answered " + code);
            }
            String token = new JSONObject(readText(conn.getInputStream())).getString("token");
            synchronized (TOKENS) {
                TOKENS.put(key(tokenUrl), token);
            }
            return token;
        } catch (JSONException e) {
            throw new IOException("bad token answer: " + e.getMessage());
        } finally {
            conn.disconnect();
        }
    }

    /** A connection to the gateway carrying the user and language headers every request carries. */
    public static HttpURLConnection openConnection(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(30000);
        conn.setRequestProperty("X-W3M-User", Commons.getUserName());
        conn.setRequestProperty("X-W3M-Language", Commons.getLanguage());
        return conn;
    }

    public static String uploadUrl(String token, String docType, String docName) {
        return MPUtils.getProxy() + "/m/Service/MEAPRESTServlet?service=edm&upload?token=" + encode(token)
                + "&docType=" + encode(docType) + "&docName=" + encode(docName);
    }

    /** thumb is "W*H" for a scaled-down image, or null for the document itself. */
    public static String downloadUrl(String token, String docId, String thumb) {
        String url = MPUtils.getProxy() + "/m/Service/MEAPRESTServlet?service=edm&download?token=" + encode(token)
                + "&docId=" + encode(docId);
        return thumb == null ? url : url + "&thumb=" + encode(thumb);
    }

    private static String encode(String value) {
        try {
            // a space as %20: "+" would read as itself where the gateway takes values as written
            return URLEncoder.encode(value == null ? "" : value, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String readText(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
        } finally {
            in.close();
        }
        return out.toString("UTF-8");
    }

    /** An answer of the store other than the expected one; status is the HTTP status. */
    public static class StatusException extends IOException {

        public final int status;

        public StatusException(int status, String message) {
            super(message);
            this.status = status;
        }
    }
}
