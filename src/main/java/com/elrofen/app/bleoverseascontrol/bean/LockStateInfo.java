/*
 * Plain mutable holder with public int fields and no checks; any value is stored as given.
 */
package com.elrofen.app.bleoverseascontrol.bean;

/**
 * The locks the scooter reports, each 0 or 1 as it sends them.
 */
public class LockStateInfo {
    public int vehicleLock;
    public int batteryLock;
    public int straightLock;
    public int basketLock;
    public int spareLock;
}
