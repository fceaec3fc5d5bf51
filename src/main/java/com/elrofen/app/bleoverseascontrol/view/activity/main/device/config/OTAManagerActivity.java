package com.elrofen.app.bleoverseascontrol.view.activity.main.device.config;

/**
 * OTA更新
 */

public class OTAManagerActivity {
}
