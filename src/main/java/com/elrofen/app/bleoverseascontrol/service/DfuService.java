/*
 * Hosts the Nordic DFU library's firmware update service. The app only adds the notification
 * channel it needs on Android 8 and later, and names DeviceUpdateActivity as the screen the
 * library's notification leads to.
 */
package com.elrofen.app.bleoverseascontrol.service;

import android.app.Activity;
import android.os.Build;

import com.elrofen.app.bleoverseascontrol.view.activity.main.device.DeviceUpdateActivity;

import no.nordicsemi.android.dfu.DfuBaseService;
import no.nordicsemi.android.dfu.DfuServiceInitiator;

/**
 * Nordic's DFU service, started by DeviceUpdateActivity through DfuServiceInitiator.
 */
public class DfuService extends DfuBaseService {

    @Override
    public void onCreate() {
        // The library shows its progress in a foreground notification on this channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            DfuServiceInitiator.createDfuNotificationChannel(this);
        }
        super.onCreate();
    }

    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        return DeviceUpdateActivity.class;
    }
}
