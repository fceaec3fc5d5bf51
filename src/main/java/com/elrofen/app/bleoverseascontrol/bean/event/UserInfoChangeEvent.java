/*
 * Event that hands the saved profile to its listeners; it keeps the very object it was given, so
 * later changes to that object are visible through it.
 */
package com.elrofen.app.bleoverseascontrol.bean.event;

import com.elrofen.app.bleoverseascontrol.bean.PersonalInfo;

/**
 * Posted after the profile was saved on the server.
 */
public class UserInfoChangeEvent {
    private PersonalInfo info;

    public UserInfoChangeEvent(PersonalInfo info) {
        this.info = info;
    }

    public PersonalInfo getInfo() {
        return info;
    }
}
