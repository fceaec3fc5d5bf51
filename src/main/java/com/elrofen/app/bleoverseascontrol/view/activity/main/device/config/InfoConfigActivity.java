package com.elrofen.app.bleoverseascontrol.view.activity.main.device.config;

/**
 * 情报设置
 */

public class InfoConfigActivity {
}
