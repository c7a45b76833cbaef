/*
 * Reads and writes cached bottles in the bouteille table, split by is_my_bouteille into the user's
 * own bottles (1) and followed ones (0). Every write goes through insertOrReplaceMessageLocal,
 * which replaces any row that has the same message_id. persisteMesBouteilles also records the
 * highest stored id through CacheDAO. The two list readers map the same eighteen-column select
 * into BALMMessage objects ordered by date_der_com. The two id lookups return the newest
 * message_id by date_envoi.
 */
package com.nornero.refonte.bouteillealamer.sqllite;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.nornero.refonte.bouteillealamer.BALMMessage;
import com.nornero.refonte.bouteillealamer.Buffers.Account;

import java.util.ArrayList;
import java.util.List;

/**
 * Data access for the bouteille table. Every method locks on jetonSynchro, the same object
 * that the other DAOs lock on, so database access is serialized across those classes. All
 * reads and writes apply only to the current account; with no account, reads return an empty
 * or -1 default and writes do nothing.
 */
public class BouteillesDAO extends DAOBase {

    /**
     * True as soon as one row matches; the message_id must also belong to the current account.
     */
    public static boolean isBouteilleChargee(String id)
    {
        synchronized(jetonSynchro)
        {
            String account = Account.getInstance().getAccount();
            if(account!=null)
            {
                String query = "select message_id from bouteille where account=? and message_id=?";
                SQLiteDatabase db = BouteillesDAO.getDb();
                Cursor cursor = db.rawQuery(query, new String[] {account,id});
                boolean trouve =false;
                if(cursor.moveToNext())
                {
                    trouve = true;
                }
                cursor.close();
                return trouve;
            }
            return false;
        }
    }

	/**
	 * count(*) always yields one row, so the result is 0 rather than missing when the account has
	 * no own bottles.
	 */
	public static Integer getNbMesBouteilles() 
	{
		synchronized(jetonSynchro)
		{
			String account = Account.getInstance().getAccount();
			if(account!=null)
			{
				String query = "select count(*) from bouteille where is_my_bouteille=1 and account=?";
				SQLiteDatabase db = BouteillesDAO.getDb();
				Cursor cursor = db.rawQuery(query, new String[] {account});
				Integer nb = 0;
				if(cursor.moveToNext())
				{
					nb = cursor.getInt(0);
				}
				cursor.close();
				return nb;
			}
			return 0;
		}
	}
	
	/**
	 * Same count as getNbMesBouteilles, restricted to followed bottles (is_my_bouteille=0).
	 */
	public static Integer getNbBouteillesSuivies() 
	{
		synchronized(jetonSynchro)
		{
			String account = Account.getInstance().getAccount();
			if(account!=null)
			{
				String query = "select count(*) from bouteille where is_my_bouteille=0 and account=?";
				SQLiteDatabase db = BouteillesDAO.getDb();
				Cursor cursor = db.rawQuery(query, new String[] {account});
				Integer nb = 0;
				if(cursor.moveToNext())
				{
					nb = cursor.getInt(0);
				}
				cursor.close();
				return nb;
			}
			return 0;
		}
	}
	
	/**
	 * Deletes only the bottle rows. Their comments in commentaire and the cache markers are left
	 * in place.
	 */
	public static void deleteMesBouteilles() 
	{
		synchronized(jetonSynchro)
		{
			String account = Account.getInstance().getAccount();
			if(account!=null)
			{
			    String query = "delete from bouteille where is_my_bouteille=1 and account=?";
                SQLiteDatabase db = BouteillesDAO.getDb();
                db.execSQL(query, new String[] {account});
			}

		}
	}
	
	public static void deleteBouteillesSuivies() 
	{
		synchronized(jetonSynchro)
		{
			String account = Account.getInstance().getAccount();
			if(account!=null)
			{
			 String query = "delete from bouteille where is_my_bouteille=0 and account=?";
	         SQLiteDatabase db = BouteillesDAO.getDb();
	         db.execSQL(query, new String[] {account});
			}
		}
	}
	
	/**
	 * Does nothing if the id is not stored for the current account.
	 */
	public static void deleteMessage(String messageId) 
	{
		synchronized(jetonSynchro)
		{
			String account = Account.getInstance().getAccount();
			if(account!=null)
			{
				String query = "delete from bouteille where message_id=? and account=?";
		        SQLiteDatabase db = BouteillesDAO.getDb();
		        db.execSQL(query, new String[] {messageId,account});
			}
		}
	}
	
	/**
	 * The signature takes nbLikes before nbComms, but the bound array puts nbComms first to match
	 * the SQL column order, so callers must follow the signature. Both counts must be non-null
	 * because toString is called on them.
	 */
	public static void updateInfosMessage(String id,String derComm, Integer nbLikes,Integer nbComms) 
	{
		synchronized(jetonSynchro)
		{
			String account = Account.getInstance().getAccount();
			if(account!=null)
			{
			    String query = "update bouteille set date_der_com=?,nb_comms=?,nb_likes=? where message_id=? and account=?";
	            SQLiteDatabase db = BouteillesDAO.getDb();

	            db.execSQL(query, new String[] {derComm,nbComms.toString(),nbLikes.toString(),id,account});
			}
		}
	}
	
	/**
	 * Not synchronized itself; it is only called from the locked persist methods, which pass in
	 * the account and database. INSERT OR REPLACE on message_id rewrites the whole row. For
	 * example, a bottle stored as followed (0) becomes own (1) when persisted through
	 * persisteMesBouteilles.
	 */
	private static void insertOrReplaceMessageLocal(BALMMessage b,String myb,String account,SQLiteDatabase db)
	{
		 String query2 = "INSERT OR REPLACE INTO bouteille (message_id,contenu,date_envoi,nb_comms,nb_likes,date_der_com,categorie_id,categorie_name,langue,id_dernier_comm_charge,is_my_bouteille,"
             + "id_sender,pseudo_sender,is_image,statut_sender,date_algo,account,groupe_id,groupe_name) "
             + " VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);"; 

		 String isimage="0";
		     
			// Image detection is a plain substring test on content, so content must be non-null.
			if(b.content.contains("/imgs/"))
			{
				isimage="1";
			}
		 // Values follow the column list order. langue is always written as an empty string and
		 // id_dernier_comm_charge as "-1", overwriting any earlier values on replace. b.date fills
		 // date_algo.
		 db.execSQL(query2, new String[] {
                 b.id, b.content,b.dateorg,(new Integer(b.nbComms).toString()),
                 (new Integer(b.nbLikes).toString()),b.dateDernierComm,b.catId,b.cat,"","-1",myb,b.idSender,b.pseudo,isimage,b.statutSender,
                 b.date,account,b.groupeId,b.groupeNom});
	}
	

	
	/**
	 * Each bottle is written with is_my_bouteille=0, one statement per bottle; an empty list
	 * writes nothing.
	 */
	public static void persisteBouteillesSuivies(List<BALMMessage> maListe) 
	{
		synchronized(jetonSynchro)
		{

			String account = Account.getInstance().getAccount();

			if(account!=null){
				SQLiteDatabase db = BouteillesDAO.getDb();
				for(BALMMessage b : maListe)
				{

					insertOrReplaceMessageLocal(b, "0",account,db);

				}
			}
		}
	}
	
	public static void persisteMesBouteilles(List<BALMMessage> maListe) 
	{
		synchronized(jetonSynchro)
		{
			String account = Account.getInstance().getAccount();
			if(account!=null)
			{
			    SQLiteDatabase db = BouteillesDAO.getDb();
                // Starts at -1, so any parsed id of 0 or more replaces it.
                Long idLast = -1L;

			    for(BALMMessage b : maListe) {

                    insertOrReplaceMessageLocal(b, "1", account,db);



                    // Each id must parse as a long. Otherwise NumberFormatException is thrown
                    // after the earlier bottles have already been written.
                    Long idB = Long.parseLong(b.id);
                    if(idLast<idB)
                    {
                        idLast = idB;
                    }

                    	}
                // For example, ids "12", "40", "7" record 40. An empty list leaves the stored
                // marker untouched.
                if(maListe.size()>0) {
                    CacheDAO.setIdDerniereBouteilleEnvoyee(idLast);
                }

            }
		}
	}

	/**
	 * Column indexes refer to positions in the select list, not the table. For example, 15 is
	 * date_algo (read into b.date), and 16 and 17 are the group id and name. langue,
	 * id_dernier_comm_charge, is_my_bouteille and is_image are selected but not read back.
	 */
	public static ArrayList<BALMMessage> getAllBouteillesSuivies() 
	{
		synchronized(jetonSynchro)
		{
			String account = Account.getInstance().getAccount();
			if(account!=null)
			{
				ArrayList<BALMMessage> maListe = new ArrayList<BALMMessage>();
				
	            SQLiteDatabase db = BouteillesDAO.getDb();
	       
	            String query = "select message_id,contenu,date_envoi,nb_comms,nb_likes,date_der_com,categorie_id,categorie_name,langue,id_dernier_comm_charge,is_my_bouteille,"
	            	      + "id_sender,pseudo_sender,is_image,statut_sender,date_algo,groupe_id,groupe_name "
	            	      + "from bouteille "
	            	      + "where is_my_bouteille=0 and account=? "
	            	      + "order by date_der_com desc ";
	            Cursor cursor = db.rawQuery(query, new String[] { account});
	        	          
	            while(cursor.moveToNext())
	            {
	                BALMMessage b = new BALMMessage();
	                b.id = cursor.getString(0);	
	                b.cat=cursor.getString(7);
	                b.catId=cursor.getString(6);
	                b.content=cursor.getString(1);
	                b.date=cursor.getString(15);
	                b.groupeId = cursor.getString(16);
                    b.groupeNom = cursor.getString(17);
	                b.dateDernierComm = cursor.getString(5);
	                b.dateorg=cursor.getString(2);
	                b.idSender=cursor.getString(11);
	                b.nbComms = cursor.getInt(3);
	                b.nbLikes = cursor.getInt(4);
	                b.pseudo = cursor.getString(12);
	                b.statutSender = cursor.getString(14);
	                // Every row read from the cache is marked valide "1".
	                b.valide="1";
	                maListe.add(b);
	            }
	            cursor.close();
	            return maListe;
		}
			return new ArrayList<BALMMessage>();
		}
	}
	
	/**
	 * Same mapping and ordering as getAllBouteillesSuivies, for own bottles, and logs each bottle
	 * read.
	 */
	public static ArrayList<BALMMessage> getMesBouteilles() 
	{
		synchronized(jetonSynchro)
		{
			String account = Account.getInstance().getAccount();
			if(account!=null)
			{
			ArrayList<BALMMessage> maListe = new ArrayList<BALMMessage>();

	            SQLiteDatabase db = BouteillesDAO.getDb();
	            String query = "select message_id,contenu,date_envoi,nb_comms,nb_likes,date_der_com,categorie_id,categorie_name,langue,id_dernier_comm_charge,is_my_bouteille,"
	          	      + "id_sender,pseudo_sender,is_image,statut_sender,date_algo,groupe_id,groupe_name "
	          	      + "from bouteille "
	          	      + " where is_my_bouteille=1 and account=? "
	          	      + "order by date_der_com desc";

	            Cursor cursor = db.rawQuery(query, new String[] { account});


				while(cursor.moveToNext())
	            {
	                BALMMessage b = new BALMMessage();
	                b.id = cursor.getString(0);	
	                b.cat=cursor.getString(7);
	                b.catId=cursor.getString(6);
	                b.content=cursor.getString(1);
					b.date=cursor.getString(15);
                    b.groupeId = cursor.getString(16);
                    b.groupeNom = cursor.getString(17);
	                b.dateDernierComm = cursor.getString(5);
	                b.dateorg=cursor.getString(2);
	                b.idSender=cursor.getString(11);
	                b.nbComms = cursor.getInt(3);
	                b.nbLikes = cursor.getInt(4);
	                b.pseudo = cursor.getString(12);
	                b.statutSender = cursor.getString(14);
	                b.valide="1";

	                Log.i("SUIVI","bouteille "+b.content+" DATE DER COMM "+b.dateDernierComm);
	                
	                maListe.add(b);
	            }
	            cursor.close();
	            return maListe;
		}
			return new ArrayList<BALMMessage>();
		}
	}
	
	/**
	 * Takes the first row by date_envoi across both own and followed bottles, or -1 when none is
	 * stored. Ordering is by text, and the message_id must parse as a long.
	 */
	public static Long getIdLastBouteilleChargee()
	{
		synchronized(jetonSynchro)
		{
			String account = Account.getInstance().getAccount();
			if(account!=null)
			{
			    SQLiteDatabase db = BouteillesDAO.getDb();
	            Long id = -1L;
				String query = "select message_id from bouteille where account=? order by date_envoi desc";
	            Cursor cursor = db.rawQuery(query, new String[] { account});

	            if(cursor.moveToNext())
	            {
	                id = Long.parseLong(cursor.getString(0));	
	            }
	            cursor.close();
	            
	            return id;
		}
			return -1L;
		}
	}

	/**
	 * Restricted to own bottles and chosen by newest date_envoi. This can differ from the highest
	 * id that persisteMesBouteilles records in CacheDAO.
	 */
	public static Long getIdLastBouteilleEnvoyeeLocal()
	{
		synchronized(jetonSynchro)
		{

			String account = Account.getInstance().getAccount();

			if(account!=null) {
				SQLiteDatabase db = BouteillesDAO.getDb();
				Long id = -1L;
				String query = "select message_id from bouteille " +
						"where account=? and is_my_bouteille=1 order by date_envoi desc";
				Cursor cursor = db.rawQuery(query, new String[]{account});


				if (cursor.moveToNext()) {
					id = Long.parseLong(cursor.getString(0));
				}
				cursor.close();

				return id;
			}
			return -1L;
		}
	}
}
