/*
 * Stand-in for the host's bundle framework type com.huawei.w3.osgi.framework.IBundleService: marks a bundle's
 * service, whose public methods other bundles call by name through BundleAccess.callServiceSync.
 */
package com.huawei.w3.osgi.framework;

public interface IBundleService {
}
