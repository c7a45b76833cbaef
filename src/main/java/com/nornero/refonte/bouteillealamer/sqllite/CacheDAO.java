/*
 * Keeps, per account, one cache_infos row holding the last loaded ids for sent bottles, comments
 * and likes, plus the time of the last conversations update. Each method reads the current account
 * from the Account singleton, and without one it does nothing or returns -1 or an empty string.
 * The getters insert a default row of -1 ids and an empty date when none exists, so a setter that
 * first calls a getter finds a row to update. The reset methods put -1 or an empty date back so
 * that any next value is accepted.
 */
package com.nornero.refonte.bouteillealamer.sqllite;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.nornero.refonte.bouteillealamer.Buffers.Account;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CacheDAO extends DAOBase {
	
	public static void checkAndSaveDernierIDLike(String id) {
		synchronized (jetonSynchro) {
			String account = Account.getInstance().getAccount();
			if(account!=null) {
				// Long.valueOf throws NumberFormatException on a non-numeric id.
				Long idL = Long.valueOf(id);
				Long dernier = getLastLikeId();
				// With 120 stored, "95" is skipped and "130" saved, and a negative id is written
				// regardless, which resets the marker. getLastLikeId re-enters the same lock,
				// which Java monitors allow, and creates the row if it is missing.
				if(dernier < idL || idL < 0) {
					getDb().execSQL("update cache_infos set id_der_like_charge=? where account=?",
									new String[] {idL.toString(),account});
				}
			}
		}
	}
	
	public static void checkAndSaveDernierIDComment(String id) {
		synchronized (jetonSynchro) {
			String account = Account.getInstance().getAccount();
			if(account!=null){
				Long idL = Long.valueOf(id);
				Long dernier = getLastCommId();
				if(dernier < idL || idL < 0) {
					getDb().execSQL("update cache_infos set id_der_comm_charge=? where account=?",
									new String[] {idL.toString(),account});
				}
			}
		}
	}
	
	/**
	 * Returns the stored comment id, or -1 when there is no account or no row; with no row it
	 * first inserts the default row so later updates find it. The stored '-1' text reads back as
	 * -1 through getLong.
	 */
	public static Long getLastCommId(){
		synchronized (jetonSynchro) {
			String account = Account.getInstance().getAccount();
			if(account!=null){
				Long id = -1L;
				Cursor curs = getDb().rawQuery("select id_der_comm_charge from cache_infos where account=?",new String[] {account});
				if(curs.moveToNext()){
					id  = curs.getLong(0);
				}else {
					getDb().execSQL("INSERT INTO cache_infos (id_der_message_charge,id_der_comm_charge,id_der_like_charge,date_der_update_conversations,account) VALUES ('-1','-1','-1','',?););",new String[] {account});
					id = -1L;
				}
				curs.close();
				return id;
			}else return -1L;
		}
	}
	
	/**
	 * Same lookup-or-create pattern as getLastCommId, on the like column.
	 */
	public static Long getLastLikeId(){
		synchronized (jetonSynchro) {
			String account = Account.getInstance().getAccount();
			if(account!=null){
				Long id = -1L;
				Cursor curs = getDb().rawQuery("select id_der_like_charge from cache_infos where account=?",new String[] {account});
				if(curs.moveToNext()){
					id  = curs.getLong(0);
				}else {
					getDb().execSQL("INSERT INTO cache_infos (id_der_message_charge,id_der_comm_charge,id_der_like_charge,date_der_update_conversations,account) VALUES ('-1','-1','-1','',?););",new String[] {account});
					id = -1L;
				}
				curs.close();
				return id;
			}else return -1L;
		}
		
	}
	
	public static Long getLastSentBottleId(){
		synchronized (jetonSynchro) {
			String account = Account.getInstance().getAccount();
			if(account!=null){
				Long id = -1L;
				Cursor curs = getDb().rawQuery("select id_der_message_charge from cache_infos where account=?",new String[] {account});
				if(curs.moveToNext()){
					id  = curs.getLong(0);
				}else {
					getDb().execSQL("INSERT INTO cache_infos (id_der_message_charge,id_der_comm_charge,id_der_like_charge,date_der_update_conversations,account) VALUES ('-1','-1','-1','',?););",new String[] {account});
					id = -1L;
				}
				curs.close();
				return id;
			}else return -1L;
		}
	}
	
	public static void setIdDerniereBouteilleEnvoyee(Long id) {
		synchronized (jetonSynchro) {
			String account = Account.getInstance().getAccount();
			if(account!=null) {
				// Unboxing throws NullPointerException on a null id, and a stored -1 lets any
				// non-negative id through.
				if(getLastSentBottleId() < id || id < 0){
					getDb().execSQL("update cache_infos set id_der_message_charge=? where account=?",new String[] {id.toString(),account});
				}
			}
		}
	}
	
	/**
	 * Returns "" both without an account and when the row had to be created.
	 */
	public static String getDateUpdateConversations() { 
		synchronized (jetonSynchro) {
			String date = "";
			String account = Account.getInstance().getAccount();
			if(account!=null){
				Cursor curs = getDb().rawQuery("select date_der_update_conversations from cache_infos where account=?",new String[] {account});
				if(curs.moveToNext()){
					date  = curs.getString(0);
				}else {
					getDb().execSQL("INSERT INTO cache_infos (id_der_message_charge,id_der_comm_charge,id_der_like_charge,date_der_update_conversations,account) VALUES ('-1','-1','-1','',?););",new String[] {account});
					date = "";
				}
				curs.close();
			}
			return date;
		}
	}
	
	public static void setDateUpdateDerniereConv() {
		synchronized (jetonSynchro) {
			String account = Account.getInstance().getAccount();
			if(account!=null){
				// The fixed-width pattern makes the lexical order of stored dates match time
				// order, and it formats in the device's default time zone.
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				Date now = new Date();
				getDb().execSQL("update cache_infos set date_der_update_conversations=? where account=?",new String[] {df.format(now),account});
			}
		}
	}
	
	/**
	 * vide le cache local (bouteilles, commentaires, conversations, messages privés, infos) du compte courant
	 */
	public static void videCacheSql() {
		synchronized (jetonSynchro) {
			SQLiteDatabase conn = getDb();
			String account = Account.getInstance().getAccount();
			if(account!=null){
				// Runs the BalmLocalDb reset statements in order, each bound to the account as its
				// only parameter.
				conn.execSQL(BalmLocalDb.reinitBouteilles,new String[]{account});
				conn.execSQL(BalmLocalDb.reinitCommentaires,new String[]{account});
				conn.execSQL(BalmLocalDb.reinitConversations,new String[]{account});
				conn.execSQL(BalmLocalDb.reinitMessagePrive,new String[]{account});
				conn.execSQL(BalmLocalDb.reinitCacheInfos,new String[]{account});
			}
		}
	}
	
	public static void reinitCacheMessage(){
		// Unlike the methods above, this runs without taking jetonSynchro.
		SQLiteDatabase conn = getDb();
		String account = Account.getInstance().getAccount();
		if(account!=null){
			conn.execSQL(BalmLocalDb.reinitCacheInfosMessage,new String[] {account});
			conn.execSQL(BalmLocalDb.reinitBouteilles,new String[] {account});
			conn.execSQL(BalmLocalDb.reinitCacheInfosLike,new String[] {account});
			conn.execSQL(BalmLocalDb.reinitCommentaires,new String[] {account});
		}
	}
	
	public static void reinitCacheComm(){
		// Clears stored comments and the comment marker, without taking jetonSynchro.
		SQLiteDatabase conn = getDb();
		String account = Account.getInstance().getAccount();
		if(account!=null){
			conn.execSQL(BalmLocalDb.reinitCommentaires,new String[] {account});
			conn.execSQL(BalmLocalDb.reinitCacheInfosComm,new String[] {account});
		}
	}

	public static void reinitCacheConv(){
		// Clears the conversations marker, the conversation rows and the private messages, without
		// taking jetonSynchro.
		SQLiteDatabase conn = getDb();
		String account = Account.getInstance().getAccount();
		if(account!=null){
			conn.execSQL(BalmLocalDb.reinitCacheInfosConversation,new String[] {account});
			conn.execSQL(BalmLocalDb.reinitConversations,new String[] {account});
			conn.execSQL(BalmLocalDb.reinitMessagePrive,new String[] {account});
		}
	}
	
	public static void demandeProchainChargementMesBouteillesComplet() {
		synchronized(jetonSynchro) {
			String account = Account.getInstance().getAccount();
			if(account!=null){
				// After this, getLastSentBottleId returns -1 and setIdDerniereBouteilleEnvoyee
				// accepts any non-negative id.
				getDb().execSQL("update cache_infos set id_der_message_charge='-1' where account=?;",new String[] {account});
			}
		}
	}
	
	public static void demandeProchainChargementBouteillesSuiviesComplet() {
		synchronized(jetonSynchro) {
			String account = Account.getInstance().getAccount();
			if(account!=null){
				// Resets both markers in one statement, so both checkAndSave methods accept the
				// next non-negative id.
				getDb().execSQL("update cache_infos set id_der_comm_charge='-1',id_der_like_charge='-1' where account=?;",new String[] {account});
			}
		}
	}
	
	public static void demandeProchainChargementConversationsComplet() {
		synchronized(jetonSynchro) {
			String account = Account.getInstance().getAccount();
			if(account!=null){
				// deleteConversations re-enters jetonSynchro on the same thread.
				getDb().execSQL("update cache_infos set date_der_update_conversations='' where account=?;",new String[] {account});
				ConversationsDAO.deleteConversations();
			}
		}
	}
	
	public static void forceDateUpdateDerniereConv(Date date) {
		synchronized(jetonSynchro) {
			String account = Account.getInstance().getAccount();
			if(account!=null){
				// Stores the given date instead of now, in the setDateUpdateDerniereConv format,
				// then drops the account's stored conversations.
				DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				getDb().execSQL("update cache_infos set date_der_update_conversations=? where account=?;",
								new String[] {df.format(date),account});
				ConversationsDAO.deleteConversations();
			}
		}
	}

}
