/*
 * Event carrying only the unbound car's imei; receivers compare it with the car they show.
 */
package com.elrofen.app.bleoverseascontrol.bean.event;

/**
 * Posted when the car with this imei is unbound, so the screens showing it refresh.
 */
public class NotificationControlFinish {
    public String imei;

    public NotificationControlFinish(String imei) {
        this.imei = imei;
    }
}
