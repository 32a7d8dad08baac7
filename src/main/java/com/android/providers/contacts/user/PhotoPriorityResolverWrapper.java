/*
 * Hands back the authenticator types registered with the account manager for the given context,
 * through one static call.
 */
package com.android.providers.contacts.user;

import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.content.Context;

public class PhotoPriorityResolverWrapper {
    public static AuthenticatorDescription[] getAuthenticatorTypes(Context context) {
        return AccountManager.get(context).getAuthenticatorTypes();
    }
}
