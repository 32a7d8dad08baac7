// Stands in for the device's vendor social-network client library (its client factory).
package com.htc.socialnetwork;

import android.content.Context;

public final class SocialNetworkFactory {
    private SocialNetworkFactory() {
    }

    /** A client whose data helper refuses: no one is signed in to any network here. */
    public static SocialNetworkClient getSNClientByName(String name, Context context)
            throws SocialNetworkException {
        return new SocialNetworkClient() {
            @Override
            public SocialNetworkDataHelper getDataHelper() throws SocialNetworkException {
                throw new SocialNetworkException("not signed in to " + name);
            }
        };
    }
}
