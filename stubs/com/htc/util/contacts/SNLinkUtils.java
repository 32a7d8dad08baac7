// Stands in for the device's vendor social-network login registry.
package com.htc.util.contacts;

import java.util.HashMap;
import java.util.Map;

/** Which social-network accounts are logged in, by account type, with their login ids. */
public final class SNLinkUtils {
    private static final Map<String, String> sLoginIds = new HashMap<String, String>();

    private SNLinkUtils() {
    }

    public static synchronized void setLoginId(String accountType, String loginId) {
        sLoginIds.put(accountType, loginId);
    }

    public static synchronized void removeLoginId(String accountType) {
        sLoginIds.remove(accountType);
    }

    private static synchronized boolean isLogin(String accountType) {
        String id = sLoginIds.get(accountType);
        return id != null && id.length() > 0;
    }

    public static boolean isSNFacebookLogin() {
        return isLogin("com.htc.socialnetwork.facebook");
    }

    public static boolean isSNFlickrLogin() {
        return isLogin("com.htc.socialnetwork.flickr");
    }

    public static boolean isSNPlurkLogin() {
        return isLogin("com.htc.socialnetwork.plurk");
    }

    public static boolean isSNTwitterLogin() {
        return isLogin("com.htc.htctwitter");
    }
}
