/*
 * Stand-in for the host framework: sends Requests to the gateway over HttpURLConnection.
 * Every call carries the headers X-W3M-User (the logged-in account) and X-W3M-Language.
 * syncRequest blocks; asyncRequest works on a background thread and answers on the main thread;
 * cancel suppresses the answers of the sends running at that moment.
 */
package com.huawei.w3.mobile.core.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.json.JSONArray;
import org.json.JSONObject;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.huawei.w3.mobile.core.exception.MPBusinessException;
import com.huawei.w3.mobile.core.http.exception.MPHttpException;
import com.huawei.w3.mobile.core.http.response.MPHttpResult;
import com.huawei.w3.mobile.core.utility.Commons;
import com.huawei.w3.mobile.core.utility.LogTools;

public class MPHttpManager {

    private static final String TAG = "MPHttpManager";

    private static final int CONNECT_TIMEOUT = 15000;

    private static final int READ_TIMEOUT = 30000;

    private static final String UTF8 = "UTF-8";

    private static final ExecutorService WORKERS = Executors.newFixedThreadPool(4, new ThreadFactory() {
        private int count;

        @Override
        public synchronized Thread newThread(Runnable r) {
            Thread t = new Thread(r, "MPHttp-" + (++count));
            t.setDaemon(true);
            return t;
        }
    });

    private static Handler mainHandler;

    public static <T> MPHttpResult<T> syncRequest(Request<T> request) {
        return execute(request, request.cancelCount);
    }

    public static void asyncRequest(final Request<?> request, final Callback callback) {
        final int cancelCount = request.cancelCount;
        WORKERS.execute(new Runnable() {
            @Override
            public void run() {
                final MPHttpResult<?> result = execute(request, cancelCount);
                if (callback == null || request.cancelCount != cancelCount) {
                    return;
                }
                mainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (request.cancelCount != cancelCount) {
                            return;
                        }
                        if (result.getError() != null) {
                            callback.onFailure(request, result.getError());
                        } else {
                            callback.onResponse(result);
                        }
                    }
                });
            }
        });
    }

    public static void cancel(Request<?> request) {
        if (request == null) {
            return;
        }
        request.cancelCount++;
        HttpURLConnection conn = request.connection;
        if (conn != null) {
            conn.disconnect();
        }
    }

    private static synchronized Handler mainHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    private static <T> MPHttpResult<T> execute(Request<T> request, int cancelCount) {
        MPHttpResult<T> result = new MPHttpResult<T>();
        HttpURLConnection conn = null;
        try {
            boolean post = request.method == 0;
            Object params = request.getParams();
            String url = request.requestUrl;
            if (url == null) {
                throw new MalformedURLException("request without URL");
            }
            if (!post && params instanceof Map && !((Map<?, ?>) params).isEmpty()) {
                url += (url.indexOf('?') < 0 ? "?" : "&") + formEncode((Map<?, ?>) params);
            }
            conn = (HttpURLConnection) new URL(escapeUrl(url)).openConnection();
            request.connection = conn;
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            conn.setUseCaches(false);
            conn.setRequestMethod(post ? "POST" : "GET");
            conn.setRequestProperty("X-W3M-User", Commons.getUserName());
            conn.setRequestProperty("X-W3M-Language", Commons.getLanguage());
            byte[] body = null;
            if (post) {
                boolean json = request.contentTypeJson || params instanceof JSONObject || params instanceof JSONArray;
                conn.setRequestProperty("Content-Type", json ? "application/json;charset=UTF-8"
                        : "application/x-www-form-urlencoded;charset=UTF-8");
                body = bodyOf(params, json).getBytes(UTF8);
            }
            if (request.headers != null && request.headers.getProperties() != null) {
                for (Map.Entry<String, String> header : request.headers.getProperties().entrySet()) {
                    conn.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            if (body != null) {
                conn.setDoOutput(true);
                conn.setFixedLengthStreamingMode(body.length);
                OutputStream out = conn.getOutputStream();
                try {
                    out.write(body);
                } finally {
                    out.close();
                }
            }
            int status = conn.getResponseCode();
            InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
            String text = in == null ? "" : read(in, charsetOf(conn.getContentType()));
            result.setResult(text.length() == 0 ? null : text);
            if (status < 200 || status >= 300) {
                LogTools.w(TAG, "HTTP " + status + " from " + url);
                result.setError(new MPHttpException(status, "HTTP " + status + " " + conn.getResponseMessage()));
                return result;
            }
            if (request.cancelCount != cancelCount) {
                result.setError(new MPHttpException(MPHttpException.NETWORK_ERROR, "cancelled"));
                return result;
            }
            result.setEntity(request.parseRequestResult(result));
        } catch (IOException e) {
            LogTools.w(TAG, "request to " + request.requestUrl + " failed", e);
            result.setError(new MPHttpException(MPHttpException.NETWORK_ERROR, "network error: " + e.getMessage(), e));
        } catch (MPBusinessException e) {
            LogTools.w(TAG, "answer of " + request.requestUrl + " not understood", e);
            result.setError(new MPHttpException(MPHttpException.PARSE_ERROR, e.getMessage(), e));
        } catch (RuntimeException e) {
            LogTools.e(TAG, "request to " + request.requestUrl + " failed", e);
            result.setError(new MPHttpException(MPHttpException.PARSE_ERROR, String.valueOf(e), e));
        } finally {
            if (conn != null) {
                if (request.connection == conn) {
                    request.connection = null;
                }
                conn.disconnect();
            }
        }
        return result;
    }

    private static String bodyOf(Object params, boolean json) throws UnsupportedEncodingException {
        if (params == null) {
            return "";
        }
        if (params instanceof String || params instanceof JSONObject || params instanceof JSONArray) {
            return params.toString();
        }
        if (json) {
            return JSON.toJSONString(params);
        }
        if (params instanceof Map) {
            return formEncode((Map<?, ?>) params);
        }
        return String.valueOf(params);
    }

    private static String formEncode(Map<?, ?> params) throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<?, ?> entry : params.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(URLEncoder.encode(String.valueOf(entry.getKey()), UTF8)).append('=');
            if (entry.getValue() != null) {
                // a space as %20: the platform reads '+' as itself
                sb.append(URLEncoder.encode(String.valueOf(entry.getValue()), UTF8).replace("+", "%20"));
            }
        }
        return sb.toString();
    }

    /**
     * The URLs are built without encoding; only characters that may not stand in a URL at all
     * (spaces, controls, non-ASCII, "<>\^`{|}) are percent-encoded as UTF-8, the rest is sent
     * as built.
     */
    static String escapeUrl(String url) throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder(url.length());
        for (int i = 0; i < url.length(); i++) {
            char c = url.charAt(i);
            if (c <= 0x20 || c >= 0x7f || "\"<>\\^`{|}".indexOf(c) >= 0) {
                int end = Character.isHighSurrogate(c) && i + 1 < url.length() ? i + 2 : i + 1;
                for (byte b : url.substring(i, end).getBytes(UTF8)) {
                    sb.append('%').append(Character.toUpperCase(Character.forDigit((b >> 4) & 0xf, 16)))
                            .append(Character.toUpperCase(Character.forDigit(b & 0xf, 16)));
                }
                i = end - 1;
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private static String charsetOf(String contentType) {
        if (contentType != null) {
            for (String part : contentType.split(";")) {
                part = part.trim();
                if (part.regionMatches(true, 0, "charset=", 0, 8)) {
                    return part.substring(8).replace("\"", "").trim();
                }
            }
        }
        return UTF8;
    }

    private static String read(InputStream in, String charset) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toString(charset);
        } finally {
            in.close();
        }
    }
}
