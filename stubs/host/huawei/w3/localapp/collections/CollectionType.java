/*
 * Stand-in for the favourites bundle's huawei.w3.localapp.collections.CollectionType: what a favourite holds.
 */
package huawei.w3.localapp.collections;

public enum CollectionType {
    PICTURE, TEXT, NEWS, DOCUMENT, VIDEO, AUDIO
}
