/*
 * Adds no methods to OnResultBack, so requestBindMobile and requestModifyPassword report only
 * success or failure.
 */
package com.elrofen.app.bleoverseascontrol.policy.http.back.user;

import com.elrofen.app.bleoverseascontrol.policy.http.back.OnResultBack;

public interface OnBindMobileBack extends OnResultBack {
}
