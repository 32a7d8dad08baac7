// Stands in for the device's vendor social-network client library (one network's client).
package com.htc.socialnetwork;

public interface SocialNetworkClient {
    SocialNetworkDataHelper getDataHelper() throws SocialNetworkException;
}
