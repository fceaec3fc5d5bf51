/*
 * Immutable pair of strings set once in the constructor, one per row of an update's notes; neither
 * is checked for null.
 */
package com.elrofen.app.bleoverseascontrol.bean;

/**
 * One line of an update's notes.
 */
public class UpdateContentBean {
    private String updateState;
    private String updateContent;

    public UpdateContentBean(String updateState, String updateContent) {
        this.updateState = updateState;
        this.updateContent = updateContent;
    }

    public String getUpdateState() {
        return updateState;
    }

    public String getUpdateContent() {
        return updateContent;
    }
}
