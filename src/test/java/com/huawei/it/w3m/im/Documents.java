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

    /** The bytes of a document, or null when the store does not know the id. */
    public static byte[] get(String docId) throws IOException {
        String base = HostSettings.get("gateway.url") + "/m/Service/MEAPRESTServlet?service=";
        String token = JSON.parseObject(new String(read(base + "mchatToken&soainfo"), "UTF-8")).getString("token");
        return read(base + "edm&download?token=" + URLEncoder.encode(token, "UTF-8") + "&docId="
                + URLEncoder.encode(docId, "UTF-8"));
    }

    private static byte[] read(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestProperty("X-W3M-User", HostSettings.get("user.account"));
        try {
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
            conn.disconnect();
        }
    }
}
