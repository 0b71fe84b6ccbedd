/*
 * Stand-in for the device-security SDK's VPN service type com.huawei.idesk.sdk.server.IVpnApiService (named by a
 * field of the module only; no member is used).
 */
package com.huawei.idesk.sdk.server;

public interface IVpnApiService {
}
