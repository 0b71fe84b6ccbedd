/*
 * Reaches the platform's document store from tests through its gateway, over plain
 * HttpURLConnection. Each public call first fetches a fresh token through the same read helper,
 * then downloads or uploads with that token in the query string. Every request carries the
 * configured user account as a header.
 */
package com.huawei.it.w3m.im;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import com.alibaba.fastjson.JSON;
import com.huawei.w3.mobile.core.system.HostSettings;

/** What the platform's document store holds, read over its own HTTP routes as the logged-in user. */
public final class Documents {

    private Documents() {
    }

    private static final String BASE = "/m/Service/MEAPRESTServlet?service=";

    /** The bytes of a document, or null when the store does not know the id. */
    public static byte[] get(String docId) throws IOException {
        return read(HostSettings.get("gateway.url") + BASE + "edm&download?token=" + token() + "&docId="
                + URLEncoder.encode(docId, "UTF-8"), null);
    }

    /** Puts a document into the store (as another person's app would): its id. */
    public static String put(String name, byte[] bytes) throws IOException {
        return JSON.parseObject(new String(read(HostSettings.get("gateway.url") + BASE + "edm&upload?token=" + token()
                + "&docType=hw_common_iresource&docName=" + URLEncoder.encode(name, "UTF-8"), bytes), "UTF-8")).getString("docId");
    }

    private static String token() throws IOException {
        // The token is requested anew on every get and put, so each call makes two requests; it is
        // URL-encoded because it is pasted into a query string.
        String answer = new String(read(HostSettings.get("gateway.url") + BASE + "mchatToken&soainfo", null), "UTF-8");
        return URLEncoder.encode(JSON.parseObject(answer).getString("token"), "UTF-8");
    }

    private static byte[] read(String url, byte[] body) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestProperty("X-W3M-User", HostSettings.get("user.account"));
        // A body turns the request into an upload sent as raw octets; with no body the request
        // stays a GET.
        if (body != null) {
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/octet-stream");
            conn.getOutputStream().write(body);
        }
        try {
            // Any status other than 200 gives null instead of throwing, which is how get reports
            // an unknown id.
            if (conn.getResponseCode() != 200) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0;) {
                    out.write(buffer, 0, n);
                }
            }
            return out.toByteArray();
        } finally {
            // Disconnect runs on both the null path and the data path, releasing the connection
            // after each request.
            conn.disconnect();
        }
    }
}
