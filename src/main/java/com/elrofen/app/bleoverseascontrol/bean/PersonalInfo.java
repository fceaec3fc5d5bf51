/*
 * Mutable profile holder; HttpManager.requestChangePersonInfo sends only the fields that are
 * non-null, and never sends mobile or email.
 */
package com.elrofen.app.bleoverseascontrol.bean;

/**
 * The user's profile as the server sends it; time is the birthday.
 */
public class PersonalInfo {
    public String nickName;
    public String head;
    public String sex;
    public String time;
    public String mobile;
    public String email;
    public String region;
}
