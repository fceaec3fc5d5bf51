/*
 * Keeps the account view constants and the personal info in static fields shared across the
 * process.
 */
package com.elrofen.app.bleoverseascontrol.data;

import com.elrofen.app.bleoverseascontrol.bean.PersonalInfo;

public class AccountData {


    /**
     * VIEW_TYPE starts equal to VIEW_MOBILE (both 1), and VIEW_EMAIL is 2.
     */
    public static int VIEW_TYPE = 1;
    public static int VIEW_MOBILE = 1;
    public static int VIEW_EMAIL = 2;
    public static PersonalInfo info;
}
