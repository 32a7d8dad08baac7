// Stands in for the device's vendor social-network client library (its failure).
package com.htc.socialnetwork;

public class SocialNetworkException extends Exception {
    public SocialNetworkException(String message) {
        super(message);
    }
}
