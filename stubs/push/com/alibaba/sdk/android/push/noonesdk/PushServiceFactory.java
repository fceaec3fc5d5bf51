// Stands in for the Alibaba push SDK's PushServiceFactory (no registry serves the SDK): the app only asks it for
// this device's push id, which the login screens send to the account server. The id is made once per process.
package com.alibaba.sdk.android.push.noonesdk;

import com.alibaba.sdk.android.push.CloudPushService;

import java.util.UUID;

public class PushServiceFactory {
    private static final String DEVICE_ID = UUID.randomUUID().toString().replace("-", "");

    private static final CloudPushService SERVICE = new CloudPushService() {
        @Override
        public String getDeviceId() {
            return DEVICE_ID;
        }
    };

    public static CloudPushService getCloudPushService() {
        return SERVICE;
    }
}
