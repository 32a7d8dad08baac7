/*
 * Abstract factory: createDatabase asks a subclass for a plugin for the given flags and creates
 * its tables only when one is returned.
 */
package com.android.providers.contacts;

import android.database.sqlite.SQLiteDatabase;

abstract class SmartDialPluginFactoryPort {

	abstract public SmartDialPlugin createInstance(int mPort);

	public void createDatabase(SQLiteDatabase db, int mPort) {
		SmartDialPlugin p = createInstance(mPort);
		if (p != null) {
			p.createTables(db);
		}
	}
}
