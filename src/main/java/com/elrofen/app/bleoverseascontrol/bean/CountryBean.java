/*
 * Read-only region entry, Serializable so it can be passed whole between components; its fields
 * have no setters.
 */
package com.elrofen.app.bleoverseascontrol.bean;

import java.io.Serializable;

/**
 * A region of the registration list; headStr is the initial it is listed under.
 */
public class CountryBean implements Serializable {
    private String name_en;
    private String id;
    private String headStr;

    public String getName_en() {
        return name_en;
    }

    public String getId() {
        return id;
    }

    public String getHeadStr() {
        return headStr;
    }
}
