// Stands in for the Alibaba push SDK's CloudPushService (no registry serves the SDK): only the member the app calls.
package com.alibaba.sdk.android.push;

public interface CloudPushService {
    String getDeviceId();
}
