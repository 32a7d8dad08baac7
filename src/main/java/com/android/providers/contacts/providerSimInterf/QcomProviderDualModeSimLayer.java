/*
 * Sets the content URI for one subscription in dual mode and falls back to a slot-specific adn
 * path if the lookup throws. It then lets the base class create the URI matcher.
 */
package com.android.providers.contacts.providerSimInterf;

import com.android.providers.contacts.util.Log;

public class QcomProviderDualModeSimLayer extends QcomProviderSimLayer{

	private static final  String  TAG = "QcomProviderDualModeSimLayer";

	QcomProviderDualModeSimLayer(int subId)
	{	
		mSubId = subId;
		init();
	}

	protected void init()
	{
		try {
			SIM_CONTENT_URI = mSimLayer.getIccAdnUri(mSubId).toString();
			Log.i(TAG,"SIM_CONTENT_URI = "+SIM_CONTENT_URI);
		} catch (Exception e) {
			String authority = mSimLayer.getIccAdnAuthority(mSubId);
			//  adn is for slot1 , adn_sub2 is for slot2.
			if(mSubId == 0)
			{
				SIM_CONTENT_URI = "content://" + authority + "/adn";
			}
			else
			{
				SIM_CONTENT_URI = "content://" + authority + "/adn_sub2";
			}
			Log.i(TAG,"Exception, SIM_CONTENT_URI = "+SIM_CONTENT_URI);
		}
        // Creates the empty UriMatcher that getInstance fills next; skipping this leaves
        // getUriMatcher returning null.
        super.init();
	}
}
