/*
 * Wraps a single BlueCarBean reference behind a getter and setter. The bean can be swapped after
 * construction, and readers see the same object the writer stored.
 */
package com.elrofen.app.bleoverseascontrol.bean.event;

import com.elrofen.app.bleoverseascontrol.bean.BlueCarBean;

public class UpdateSwitchThing {

    private BlueCarBean bean;

    public UpdateSwitchThing(BlueCarBean bean) {
        this.bean = bean;
    }

    public BlueCarBean getBean() {
        return bean;
    }

    public void setBean(BlueCarBean bean) {
        this.bean = bean;
    }
}
