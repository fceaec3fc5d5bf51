/*
 * Read-only holder of the account's car list; the field names mirror the JSON keys, underscored
 * ones included, and there are no setters, so the object is only filled by mapping the reply onto
 * it.
 */
package com.elrofen.app.bleoverseascontrol.bean;

import java.util.List;

/**
 * The account's cars as the server sends them: {"data": {"data": [{"imei", "device_info"}]}}.
 */
public class CarInformation {
    private DataBeanX data;

    public DataBeanX getData() {
        return data;
    }

    public static class DataBeanX {
        /**
         * Stays null unless the reply fills it, so readers must check it before iterating.
         */
        private List<DataBean> data;

        public List<DataBean> getData() {
            return data;
        }

        public static class DataBean {
            private String imei;
            /**
             * Both DataBean and DeviceInfoBean have an imei, each read from its own level of the
             * JSON; renaming device_info breaks that mapping.
             */
            private DeviceInfoBean device_info;

            public String getImei() {
                return imei;
            }

            public DeviceInfoBean getDevice_info() {
                return device_info;
            }

            public static class DeviceInfoBean {
                private String name;
                private String mode;
                private String device_model;
                private String imei;

                public String getName() {
                    return name;
                }

                public String getMode() {
                    return mode;
                }

                public String getDevice_model() {
                    return device_model;
                }

                public String getImei() {
                    return imei;
                }
            }
        }
    }
}
