/*
 * Gson fills it from the whole reply of the firmware form of HttpManager.requestUpdateInfo, and
 * the result is passed to OnHardwareUpdateBack. Every value, numbers included, is kept as a
 * string, so readers must parse size and compare versions themselves.
 */
package com.elrofen.app.bleoverseascontrol.bean;

import java.util.List;

/**
 * Firmware updates as the server sends them: {"data": {"data": [ ... ]}}, one entry per part.
 */
public class UpdateInformation {
    private DataBeanX data;

    public DataBeanX getData() {
        return data;
    }

    public static class DataBeanX {
        /**
         * One entry per firmware type; null when the reply has no inner data key.
         */
        private List<DataBean> data;

        public List<DataBean> getData() {
            return data;
        }

        public static class DataBean {
            /** "Y" when the update is required. */
            private String isForce;
            private String versionName;
            private String updateContent;
            /** Bytes, as a decimal string. */
            private String size;
            /** "0" Bluetooth DFU, otherwise the controller upgrade. */
            private String type;
            private String url;
            /** "-1" when there is no newer version. */
            private String newVersion;

            public String getIsForce() {
                return isForce;
            }

            public String getVersionName() {
                return versionName;
            }

            public String getUpdateContent() {
                return updateContent;
            }

            public String getSize() {
                return size;
            }

            public String getType() {
                return type;
            }

            public String getUrl() {
                return url;
            }

            public String getNewVersion() {
                return newVersion;
            }
        }
    }
}
