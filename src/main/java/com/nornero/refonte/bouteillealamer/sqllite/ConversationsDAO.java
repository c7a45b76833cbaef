/*
 * Keeps one summary row per conversation and account in the conversation table, holding the last
 * received content, sender and receiver details, an update date and the id of the last loaded
 * private message. New rows go in with a plain INSERT whose failures are only logged, so an
 * existing conversation keeps its row. Reads rebuild MessagePrive summaries, most recently updated
 * first. Updates and deletes touch only the current account's rows.
 */
package com.nornero.refonte.bouteillealamer.sqllite;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.nornero.refonte.bouteillealamer.Buffers.Account;
import com.nornero.refonte.bouteillealamer.MessagePrive;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class ConversationsDAO extends DAOBase {
	
	
	public static void deleteConversation(String id) {
		synchronized(jetonSynchro) {
			SQLiteDatabase conn = getDb();
			String account = Account.getInstance().getAccount();
			if(account!=null) {
				conn.execSQL("delete from conversation where conversation_id=? and account=?",
							 new String[] {id,account});
			}
		}
	}

	/**
	 * Public and unlocked; persisteDernieresConversations calls it under jetonSynchro.
	 * id_dernier_mp_recu starts at "-1", so getIdLastMPForConversation returns -1 for a new row,
	 * as it does when there is no row.
	 */
	public static void insertConvLocal(String idConv,MessagePrive msg,String account,SQLiteDatabase db) {
		try{
			db.execSQL("INSERT INTO conversation (conversation_id,contenu_dernier_message_recu,"+
					   "id_dernier_mp_recu,date_update,"+
					   "id_sender,pseudo_sender,id_receiver,"+
					   "compte_sender,compte_receiver,statut_sender,"+
					   "account) " +
					   " VALUES (?,?,?,?,?,?,?,?,?,?,?);",
					   new String[] {idConv,msg.mContent,
					   				 "-1",msg.mDate,
					   				 msg.mIdSender,msg.pseudo,msg.mIdReceiver,
					   				 msg.mCompteSender,msg.mCompteDest,msg.statutSender,
					   				 account});
		}catch(Exception ex) {
			// Any exception is swallowed here, so one failing row does not stop the caller's loop;
			// the log text assumes an existing row is the cause.
			Log.i("convDao", "ligne existante");
		}
	}
	
	public static void updateDateConversation(String id,Date date) {
		synchronized(jetonSynchro) {
			String account = Account.getInstance().getAccount();
			if(account!=null){
				// This is the same fixed-width pattern CacheDAO uses, so dates written here sort
				// in time order.
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				String date_upd = df.format(date);
				SQLiteDatabase conn = getDb();
				try{
					conn.execSQL("update conversation set date_update=? where conversation_id=? and account=?",
								 new String[] {date_upd,id,account});
				}catch(Exception e) {
					Log.i("convDao", "ligne existante");
				}
			}
		}
	}
	
	public static void deleteConversations() {
		synchronized(jetonSynchro) {
			String account = Account.getInstance().getAccount();
			if(account!=null){
				SQLiteDatabase conn = getDb();
				try{
					// Removes every conversation row of the current account; CacheDAO calls this
					// when the conversations date is cleared or forced.
					conn.execSQL("delete from conversation where account=?;",new String[] {account});
				}catch(Exception e) {
					Log.i("convDao", "ligne existante");
				}
			}
		}
	}

	public static boolean isConversationChargee(String idConv) {
		synchronized (jetonSynchro) {
			String account = Account.getInstance().getAccount();
			if(account!=null){
				Cursor cur = getDb().rawQuery("select conversation_id from conversation where account=? and conversation_id=?",
						      				  new String[] {account,idConv});
				boolean existe = false;
				// True as soon as one matching row exists.
				if(cur.moveToNext()){
					existe = true;
				}
				cur.close();
				return existe;
			}else return false;
		}
	}
	
	public static List<MessagePrive> getAllConversations() {
		synchronized(jetonSynchro) {
			String account = Account.getInstance().getAccount();
			if(account!=null){
				List<MessagePrive> conversations = new LinkedList<MessagePrive>();
				// date_update is text, so the descending order is lexical; it matches time order
				// for values in the yyyy-MM-dd HH:mm:ss form.
				Cursor curs = getDb().rawQuery("select conversation_id,contenu_dernier_message_recu,"+
											   "id_dernier_mp_recu,date_update,"+
											   "id_sender,pseudo_sender,id_receiver,"+
											   "compte_sender,compte_receiver,statut_sender"+
											   " from conversation where account=? order by date_update desc",
										 	   new String[] {account});
				while(curs.moveToNext()) {
					MessagePrive msg = new MessagePrive();
					msg.mContent = curs.getString(1);
					msg.mCompteDest = curs.getString(8);
					msg.mCompteSender = curs.getString(7);
					msg.mIdReceiver = curs.getString(6);
					// Summaries get "-1" as their id and are never marked deleted, whatever the
					// row holds.
					msg.mId = "-1";
					msg.mConversationId = curs.getString(0);
					msg.mDate = curs.getString(3);
					msg.mIdSender = curs.getString(4);
					msg.pseudo = curs.getString(5);
					msg.statutSender = curs.getString(9);
					msg.supprime = "0";
					conversations.add(msg);
				}
				curs.close();
				return conversations;
			}else return new LinkedList<MessagePrive>();
		}
	}

	public static void persisteDernieresConversations(List<MessagePrive> listeMessages) {
		synchronized (jetonSynchro) {
			String account = Account.getInstance().getAccount();
			if(account!=null){
				SQLiteDatabase db = getDb();
				for(MessagePrive msg : listeMessages) {
					// Each row is keyed by the message's own mConversationId.
					insertConvLocal(msg.mConversationId,msg,account,db);
				}
			}
		}
	}
	
}
