// Stand-in for the social-network service's request types: NAME[type] names a request type for the log; type 21 is a photo body download.
package com.sec.android.app.sns.type;

public class SnsReqType {
    public static final int PHOTO_GET_BODY = 21;

    public static final String[] NAME = new String[PHOTO_GET_BODY + 1];
    static {
        for (int type = 0; type < NAME.length; type++) {
            NAME[type] = "REQ_TYPE_" + type;
        }
        NAME[PHOTO_GET_BODY] = "REQ_PHOTO_GET_BODY";
    }
}
