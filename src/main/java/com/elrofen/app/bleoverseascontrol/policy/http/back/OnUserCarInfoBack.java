/*
 * Receives the car list parsed by requestGetUserCarInfo, already unwrapped from data.data; failure
 * gives the server's code and message.
 */
package com.elrofen.app.bleoverseascontrol.policy.http.back;

import com.elrofen.app.bleoverseascontrol.bean.CarInformation;

import java.util.List;

public interface OnUserCarInfoBack {
    void backSuccess(List<CarInformation.DataBeanX.DataBean> cars);

    void backFail(int code, String msg);
}
