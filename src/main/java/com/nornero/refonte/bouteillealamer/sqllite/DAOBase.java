/*
 * Shared base for the static DAOs, holding one BalmLocalDb helper, the current database handle and
 * the jetonSynchro lock the subclasses synchronize on.
 */
package com.nornero.refonte.bouteillealamer.sqllite;

import android.database.sqlite.SQLiteDatabase;

import com.nornero.refonte.bouteillealamer.BouteilleApplication;

public class DAOBase {
	
	public DAOBase() {
		mHandler = new BalmLocalDb(BouteilleApplication.getContext(), NOM, null, VERSION);
	}

	protected static BalmLocalDb mHandler = new BalmLocalDb(BouteilleApplication.getContext(), DAOBase.NOM, null, DAOBase.VERSION);
	protected static SQLiteDatabase mDb;	
	protected static final String jetonSynchro = "jeton";

	protected static final String NOM = "database.db";
	protected static final int VERSION = 6;
	
	public String escape(String chaine) {
		return chaine.replace("'", "''");
	}
	
	public static void close() {
		if (mDb != null) 
			mDb.close();
	}

	/**
	 * Closes the handle returned last time and opens a writable one through the helper; this locks
	 * DAOBase.class, not jetonSynchro.
	 */
	public static synchronized SQLiteDatabase getDb() {
		try{
			close();
		}catch (Exception e) {}
		
		mDb = mHandler.getWritableDatabase();
		return mDb;
	}
	
}
