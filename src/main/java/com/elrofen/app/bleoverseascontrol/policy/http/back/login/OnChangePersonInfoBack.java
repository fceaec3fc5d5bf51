/*
 * Adds no methods to OnResultBack: only success, or the server's code and message.
 */
package com.elrofen.app.bleoverseascontrol.policy.http.back.login;

import com.elrofen.app.bleoverseascontrol.policy.http.back.OnResultBack;

public interface OnChangePersonInfoBack extends OnResultBack {
}
