/*
 * Stand-in for the favourites bundle's huawei.w3.localapp.collections.Collection: a favourite taken from a
 * service-number message (the app it came from, what it is, its link, title and icon).
 */
package huawei.w3.localapp.collections;

/**
 * Write-only holder: each setter stores its value, and nothing in this class reads the fields
 * back.
 */
public class Collection {

    private String appId;

    private String appName;

    private String appIconUrl;

    private AppType appType;

    private CollectionType type;

    private String title;

    private String iconUrl;

    private String link;

    private String xmppId;

    private String format;

    private String sourceContent;

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setAppIconUrl(String appIconUrl) {
        this.appIconUrl = appIconUrl;
    }

    public void setAppType(AppType appType) {
        this.appType = appType;
    }

    public void setType(CollectionType type) {
        this.type = type;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public void setXmppId(String xmppId) {
        this.xmppId = xmppId;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public void setSourceContent(String sourceContent) {
        this.sourceContent = sourceContent;
    }
}
