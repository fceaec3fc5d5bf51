/*
 * Holds one untyped information object behind a getter and setter. Readers must cast it back to
 * whatever type was stored, and it can be replaced at any time.
 */
package com.elrofen.app.bleoverseascontrol.bean.event;

public class UpdataInformaion {
    private Object information;

    public UpdataInformaion(Object information) {
        this.information = information;
    }

    public Object getInformation() {
        return information;
    }

    public void setInformation(Object information) {
        this.information = information;
    }
}
