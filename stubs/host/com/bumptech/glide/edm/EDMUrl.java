/*
 * Stand-in for the host's Glide model com.bumptech.glide.edm.EDMUrl (Glide 3.7): an image held in the EDM document
 * store, named by document id (and a thumbnail size). It is a GlideUrl, so Glide's own URL loader fetches it; the
 * URL is the document store's download route (see Prepare), with the token of the token URL fetched when Glide
 * asks for the URL on its worker thread. The cache key leaves the token out.
 */
package com.bumptech.glide.edm;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import com.bumptech.glide.load.model.GlideUrl;
import com.huawei.w3.mobile.core.edm.prepare.Prepare;
import com.huawei.w3.mobile.core.utility.Commons;
import com.huawei.w3.mobile.core.utility.MPUtils;

public class EDMUrl extends GlideUrl {

    private final String tokenUrl;

    private final String docId;

    private String thumb;

    public EDMUrl(String tokenUrl, String docId) {
        super(MPUtils.getProxy() + "/m/Service/MEAPRESTServlet?service=edm&download?docId=" + docId);
        this.tokenUrl = tokenUrl;
        this.docId = docId;
    }

    /** Asks for a scaled-down copy, "W*H" (e.g. "96*96"). */
    public void setThumb(String thumb) {
        this.thumb = thumb;
    }

    @Override
    public URL toURL() throws MalformedURLException {
        try {
            return new URL(Prepare.downloadUrl(Prepare.getToken(tokenUrl), docId, thumb));
        } catch (MalformedURLException e) {
            throw e;
        } catch (IOException e) {
            throw new MalformedURLException("no EDM token for " + docId + ": " + e);
        }
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("X-W3M-User", Commons.getUserName());
        headers.put("X-W3M-Language", Commons.getLanguage());
        return headers;
    }

    @Override
    public String getCacheKey() {
        return "edm:" + docId + (thumb == null ? "" : "#" + thumb);
    }
}
