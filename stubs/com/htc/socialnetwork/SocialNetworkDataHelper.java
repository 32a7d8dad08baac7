// Stands in for the device's vendor social-network client library (the signed-in user's data).
package com.htc.socialnetwork;

import java.util.HashMap;

public interface SocialNetworkDataHelper {
    HashMap<String, String> getActiveUserData() throws SocialNetworkException;
}
