/*
 * Builds one SmartDialPlugin chosen by bit flags and keeps it in a static field, so later calls
 * return the same plugin.
 */
package com.android.providers.contacts;

import android.content.Context;
import android.util.Log;

class SmartDialPluginFactoryAsusPort extends SmartDialPluginFactoryPort {

	/**
	 * Static, so it is shared by every factory instance; once set, later calls ignore their flags.
	 */
	protected static SmartDialPlugin sPlugin = null;
	
	private Context mContext;
	
	/**
	 * Must be called before the first createInstance, or the ports are built with a null context.
	 */
	public void setContext(Context context) {
		mContext = context;
	}

	@Override
	public SmartDialPlugin createInstance(int mPort) {
		
		if (sPlugin != null) {
			return sPlugin;
		}

		// Flag 0x100 combined with flag 1 or flag 2 selects the plugin variant
		if ((mPort & 0x100) != 0
				&& (mPort & 1) != 0) {
			sPlugin = new SmartDialPlugin(new SmartDialPluginICSPort(mContext));
		} else if ((mPort & 0x100) != 0
				&& (mPort & 2) != 0) {
			// Flag 2 wraps the same port in the cache wrapper; when flags 1 and 2 are both set,
			// the branch above wins.
			sPlugin = new SmartDialPlugin(new SmartDialPluginICSCacheWrapper(new SmartDialPluginICSPort(mContext)));
		} else {
			Log.e("SmartDialPluginFactory", "SmartDialPluginFactoryAsusPort Return null Instance(Unknown Port Code)");
			// Nothing is cached here, so a later call with valid flags can still build a plugin.
			return null;
		}

		return sPlugin;
	}

}
