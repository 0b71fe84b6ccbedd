/*
 * Stand-in for the host's bundle framework type com.huawei.w3.osgi.BundleComponentData: a view one bundle lends
 * another, which takes its data as string parameters.
 */
package com.huawei.w3.osgi;

import java.util.HashMap;

public interface BundleComponentData {

    void setBundleParams(HashMap<String, String> params);
}
