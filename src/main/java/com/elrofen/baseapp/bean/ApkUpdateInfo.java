/*
 * A plain data holder filled from the update check; versionCode and updateTime are kept as text,
 * not numbers.
 */
package com.elrofen.baseapp.bean;

/**
 * An app version offered by the update check. apkSize is in bytes.
 */
public class ApkUpdateInfo {
    public String url;
    public long apkSize;
    public String updateContent;
    public String versionCode;
    public String versionName;
    public String updateTime;
}
