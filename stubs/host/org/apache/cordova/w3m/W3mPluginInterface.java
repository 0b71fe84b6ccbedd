/*
 * Stand-in for the host's Cordova plugin contract org.apache.cordova.w3m.W3mPluginInterface, implemented by the
 * web-page activities: the id of their WebView, a title the page sets, the intent of a QR scan.
 */
package org.apache.cordova.w3m;

import android.content.Intent;

public interface W3mPluginInterface {

    Intent startScan(int isHandleResult);

    void setShowTitle(String title);

    int getWebViewId();
}
