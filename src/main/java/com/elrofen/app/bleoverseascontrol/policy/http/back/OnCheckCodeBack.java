/*
 * Adds no methods to OnResultBack: callers hear only success or the server's code and message.
 */
package com.elrofen.app.bleoverseascontrol.policy.http.back;

public interface OnCheckCodeBack extends OnResultBack {
}
