/*
 * Stand-in for the host framework's com.huawei.w3.mobile.core.download.DownloadParams: the base type of what
 * MPDownloadManager.start takes (the module only ever passes its EDM form, MPEDMDownloadParams).
 */
package com.huawei.w3.mobile.core.download;

public class DownloadParams {
}
