package com.elrofen.app.bleoverseascontrol.view.activity.user.config;

/**
 * The domestic build's profile screen: the same screen as UserInfoConfigForeignActivity.
 */
public class UserInfoConfigActivity extends UserInfoConfigForeignActivity {
}
