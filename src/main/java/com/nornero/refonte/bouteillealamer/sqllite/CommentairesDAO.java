/*
 * Stores comments per bottle and account in the commentaire table, and each bottle's last loaded
 * comment id in the bouteille table. Writes go through INSERT OR REPLACE, so persisting a comment
 * again overwrites the row it conflicts with. Reads return comments newest first, each with a
 * running number. Without a current account, the public methods do nothing or return -1 or an
 * empty list.
 */
package com.nornero.refonte.bouteillealamer.sqllite;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.nornero.refonte.bouteillealamer.Buffers.Account;
import com.nornero.refonte.bouteillealamer.Commentaire;

import java.util.LinkedList;
import java.util.List;

public class CommentairesDAO extends DAOBase {
	

	/**
	 * id.toString throws NullPointerException on a null id, and an update on a bottle with no row
	 * changes nothing. When the flag is true, the bottle's stored comments are also deleted, so
	 * the next persist starts from an empty set.
	 */
	public static void updateIdDernierCommChargeBouteille(String messageId,Long id, boolean commentsLuMessage) {
		synchronized(jetonSynchro) {
			String account = Account.getInstance().getAccount();
			if(account!=null) {
				SQLiteDatabase conn = getDb();
				conn.execSQL("update bouteille set id_dernier_comm_charge=? where message_id=? and account=?",
							 new String[]{id.toString(),messageId,account});
				//supprime les commentaires deja charges pour ce message
				if(commentsLuMessage) conn.execSQL("delete from commentaire where message_id=? and account=?",
											 	new String[] {messageId,account});
			}
		}
	}

	/**
	 * Returns -1 when there is no account or no matching bouteille row.
	 */
	public static Long getIdLastCommForMessage(String idMsg) {
		synchronized(jetonSynchro) {
			String account = Account.getInstance().getAccount();
			if(account!=null) {
				Long id = -1L;
				Cursor cur = getDb().rawQuery("select id_dernier_comm_charge from bouteille where message_id=? and account=?",
										 	  new String[] {idMsg,account});
				if(cur.moveToNext()) {
					id = cur.getLong(0);
				}
				cur.close();
				return id;
			}else return -1L;
		}
	}
	

	/**
	 * Takes no lock and does no account check, so callers must hold jetonSynchro and pass the
	 * account. isFromMessageCreator is stored as "1" or "0", which the reader below compares
	 * against.
	 */
	private static void insertOrReplaceCommentaireLocal(String messageId,Commentaire comm,String account,SQLiteDatabase db) {
		db.execSQL("INSERT OR REPLACE INTO commentaire (message_id,contenu,date_envoi,commentaire_id,pseudo_sender,id_sender,statut_sender,is_from_message_creator,sender_group_id,account) " +
				   " VALUES (?,?,?,?,?,?,?,?,?,?);",
				   new String[] {messageId,comm.contenu,comm.date,comm.id,comm.pseudo,comm.idSender,comm.statutSender,comm.isFromMessageCreator?"1":"0",comm.senderGroupId,account});
	}
	
	public static List<Commentaire> getCommentairesPourBouteille(String messageId) {
		synchronized(jetonSynchro) {
			String account = Account.getInstance().getAccount();
			if(account!=null && messageId!=null) {
				List<Commentaire> commentaires = new LinkedList<Commentaire>();
				// Multiplying by 1 sorts ids as numbers, not text: descending gives "10" before
				// "9", whereas text order would put "9" first.
				Cursor curs = getDb().rawQuery("select message_id,contenu,date_envoi,commentaire_id,pseudo_sender,id_sender,statut_sender," +
											   "is_from_message_creator,sender_group_id from commentaire where message_id=? " +
											   "and account=? order by commentaire_id*1 desc",
											   new String[]{messageId,account});
				while(curs.moveToNext()) {
					Commentaire commentaire = new Commentaire();
					commentaire.contenu = curs.getString(1);
					commentaire.senderGroupId = curs.getString(8);
					commentaire.isFromMessageCreator = curs.getString(7).equals("1")?true:false;
					commentaire.statutSender = curs.getString(6);
					commentaire.idSender = curs.getString(5);
					commentaire.id = curs.getString(3);
					commentaire.date = curs.getString(2);
					commentaire.pseudo = curs.getString(4);
					commentaires.add(commentaire);
				}
				// Numbers count down from the list size, so the oldest comment gets 1: rows with
				// ids 12, 10 and 7 get 3, 2 and 1.
				int maxNum = commentaires.size();
				for(Commentaire comm : commentaires) {
					comm.num = maxNum;
					maxNum--;
				}
				curs.close();
				return commentaires;
			}else return new LinkedList<Commentaire>();
		}
	}

	public static void persisteCommentairesPourBouteille(String messageId, List<Commentaire> commentaires) {
		synchronized(jetonSynchro) {
			String account = Account.getInstance().getAccount();
			if(account!=null) {
				SQLiteDatabase conn = getDb();
				for(Commentaire comm : commentaires) {
					insertOrReplaceCommentaireLocal(messageId,comm,account,conn);
				}
			}
		}
	}
	
}
