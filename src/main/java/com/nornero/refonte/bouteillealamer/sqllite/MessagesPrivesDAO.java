/*
 * Stores private messages per conversation and account in the message_prive table, and records on
 * the conversation row the id of the last loaded message. Writes use INSERT OR REPLACE, so
 * reloading a message overwrites the row it conflicts with. Reads return one conversation's
 * messages ordered by message_prive_id. Methods that read the account do nothing, or return -1 or
 * an empty list, when there is none.
 */
package com.nornero.refonte.bouteillealamer.sqllite;

import android.database.Cursor;

import com.nornero.refonte.bouteillealamer.Buffers.Account;
import com.nornero.refonte.bouteillealamer.MessagePrive;

import java.util.LinkedList;
import java.util.List;

public class MessagesPrivesDAO extends DAOBase {

	/**
	 * ROUTINES MESSAGES PRIVES
	 */
	public static void updateIdDernierMPChargeConversation(String idConv,String idMP) {
		// Only changes an existing conversation row, as created by
		// ConversationsDAO.insertConvLocal; with no row nothing changes.
		synchronized(jetonSynchro) {
			String account = Account.getInstance().getAccount();
			if(account!=null) {
				getDb().execSQL("update conversation set id_dernier_mp_recu=? where conversation_id=? and account=?",
							new String[] {idMP,idConv,account});
			}
		}
	}
	
	public static Long getIdLastMPForConversation(String idConv) {
		synchronized(jetonSynchro) {
			String account = Account.getInstance().getAccount();
			if(account!=null){
				// Stays -1 when no row matches; a row still holding its initial "-1" gives the
				// same value.
				Long id = -1L;
					Cursor cur = getDb().rawQuery("select id_dernier_mp_recu from conversation where conversation_id=? and account=?",
											  	  new String[] {idConv,account});
					if(cur.moveToNext()) {
						id = cur.getLong(0);
					}
					cur.close();
				return id;
			}else return -1L;
		}
	}
	
	/**
	 * Takes no lock and does no account check; persisteMessagesPrivesPourConversation calls it
	 * under jetonSynchro. is_image is "1" when the content contains "/imgs/", as in
	 * "a/imgs/b.jpg", and "0" otherwise; a null content throws NullPointerException.
	 */
	public static void insertOrReplaceMessagePriveLocal(String idConv,MessagePrive msg,String account) {
			getDb().execSQL("INSERT OR REPLACE INTO message_prive (message_prive_id,contenu,date_envoi,id_sender," +
							"pseudo_sender,id_receiver,compte_sender,conversation_id,compte_receiver,"+
							"is_image," +
							"statut_sender,account)" +
							"  VALUES (?,?,?,?,?,?,?,?,?,?,?,?);",
							new String[] {msg.mId,msg.mContent,msg.mDate,msg.mIdSender,msg.pseudo,
										  msg.mIdReceiver,msg.mCompteSender,idConv,
										  msg.mCompteDest,
										  msg.mContent.contains("/imgs/")?"1":"0",
										  msg.statutSender,account});
	}
	
	/** récupère les messages privés stockés dans la base sqlite, d'une conversation
	 */
	public static List<MessagePrive> getMessagesPrivesPourConversation(String idConv) {
		synchronized(jetonSynchro) {
			String account = Account.getInstance().getAccount();
			if(account!=null){
				List<MessagePrive> conversations = new LinkedList<MessagePrive>();
				// message_prive_id is ordered as stored, without the numeric cast used for
				// comments.
				Cursor curs = getDb().rawQuery("select message_prive_id,contenu,date_envoi,id_sender,pseudo_sender,"+
											   "id_receiver,compte_sender,conversation_id,compte_receiver,statut_sender"+
									   		   " from message_prive where conversation_id=? and account=?" +
									   		   " order by message_prive_id",
									   		   new String[] {idConv,account});
				while(curs.moveToNext()) {
					MessagePrive msg = new MessagePrive();
					msg.mContent = curs.getString(1);
					msg.mCompteDest = curs.getString(8);
					msg.mCompteSender = curs.getString(6);
					msg.mIdReceiver = curs.getString(5);
					msg.mId = curs.getString(0);
					msg.mConversationId = curs.getString(7);
					msg.mDate = curs.getString(2);
					msg.mIdSender = curs.getString(3);
					msg.pseudo = curs.getString(4);
					msg.statutSender = curs.getString(9);
					// Loaded messages are never marked deleted.
					msg.supprime = "0";
					conversations.add(msg);
				}
				curs.close();
				return conversations;
			}else return new LinkedList<MessagePrive>();
		}
		
	}
	
	/** persiste les messages privés d'une conversation dans la base sqlite
	 */
	public static void persisteMessagesPrivesPourConversation(String idConv,List<MessagePrive> listeMessages) {
		synchronized(jetonSynchro) {
			String account = Account.getInstance().getAccount();
			if(account!=null){
				for(MessagePrive msg : listeMessages) {
					insertOrReplaceMessagePriveLocal(idConv,msg,account);
				}
			}
		}
	}
	
}
