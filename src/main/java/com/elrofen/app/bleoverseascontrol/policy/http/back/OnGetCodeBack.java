/*
 * Adds nothing to OnResultBack; success carries no value, failure the code and message.
 */
package com.elrofen.app.bleoverseascontrol.policy.http.back;

public interface OnGetCodeBack extends OnResultBack {
}
