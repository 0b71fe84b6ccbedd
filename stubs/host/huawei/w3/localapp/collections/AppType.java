/*
 * Stand-in for the favourites bundle's huawei.w3.localapp.collections.AppType: what kind of app a favourite came from.
 */
package huawei.w3.localapp.collections;

public enum AppType {
    PUBLISH
}
