/*
 * Receives the parsed profile list, possibly empty; AccountData.info has already been set from its
 * first entry.
 */
package com.elrofen.app.bleoverseascontrol.policy.http.back.user;

import com.elrofen.app.bleoverseascontrol.bean.PersonalInfo;

import java.util.List;

public interface OnUserInfoBack {
    void backSuccess(List<PersonalInfo> info);

    void backFail(int code, String msg);
}
