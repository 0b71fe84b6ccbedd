/*
 * Stand-in for the favourites bundle's huawei.w3.localapp.collections.CollectionInfo: one favourite ("My
 * Collection" entry) as CollectionsManager.addCollection stores it.
 */
package huawei.w3.localapp.collections;

public class CollectionInfo {

    public String title;

    public String titleIcon;

    public String from;

    public String type;

    public String status;

    public String clientVersion;

    public String source;

    public String businessCode;

    public String pcurl;

    public String bookmarkName;

    public String bookmarkIcon;

    public String mobileContent;
}
