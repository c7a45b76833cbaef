/*
 * Creates and upgrades the local SQLite cache of bottles (bouteille), their comments,
 * conversations, private messages and per-account cache markers. SQLiteOpenHelper calls onCreate
 * on a fresh database, which runs the table statements before the index statements that depend on
 * them. On a version change it calls onUpgrade, which drops all five tables and rebuilds them
 * empty. Every table carries an account column. The reinit statements take that account as their
 * single bound parameter, so one account's rows can be cleared, or its cache markers reset,
 * without touching other accounts.
 */
package com.nornero.refonte.bouteillealamer.sqllite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class BalmLocalDb extends SQLiteOpenHelper {

	/**
	 * name, factory and version go straight to SQLiteOpenHelper; raising version is what triggers
	 * onUpgrade.
	 */
	public BalmLocalDb(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, name, factory, version);
	}

	// création de la table
	public static final  String CREATE_BOUTEILLE = "CREATE TABLE bouteille ( message_id text primary key, contenu text not null, "
				+"date_envoi text NOT NULL, nb_comms integer default 0,nb_likes integer default 0,date_der_com text,categorie_id text,categorie_name text,"
			+"langue text not null,id_dernier_comm_charge integer,is_my_bouteille integer not null default 0,id_sender text not null,pseudo_sender text,"
			+"is_image integer default 0,statut_sender text,account text,groupe_id text default '',groupe_name text default '',date_algo TEXT);";
	
	/**
	 * commentaire_id is the primary key, like message_id in bouteille. An id is therefore stored
	 * at most once in the whole table, whatever its account.
	 */
	public static final  String CREATE_COMMENTAIRE = "CREATE TABLE commentaire ( message_id text not null, contenu TEXT not null, "
			+"date_envoi text NOT NULL, commentaire_id text primary key,pseudo_sender text,id_sender text not null,statut_sender text,is_from_message_creator integer default 0,account text,sender_group_id text);";

	public static final String CREATE_CONVERSATION = "CREATE TABLE conversation ( conversation_id text primary key, contenu_dernier_message_recu TEXT, id_dernier_mp_recu integer default -1, date_update text,"
    +"id_sender text not null,pseudo_sender text,id_receiver text,compte_sender text,compte_receiver text,account text,statut_sender text);";

    /**
     * message_prive_id is an integer primary key, so it doubles as the SQLite rowid.
     */
    public static final String CREATE_MESSAGE_PRIVE = "CREATE TABLE message_prive ( message_prive_id integer primary key, contenu TEXT not null, "
            +"date_envoi text NOT NULL, id_sender text not null,pseudo_sender text,id_receiver text,compte_sender text,conversation_id text,compte_receiver text,is_image integer default 0,account text,statut_sender text);";

    /**
     * local_id is generated by SQLite. The -1 and '' defaults are the same values the
     * reinitCacheInfos statements restore.
     */
    public static final String CREATE_CACHE_INFOS = "CREATE TABLE cache_infos ( local_id INTEGER PRIMARY KEY AUTOINCREMENT, id_der_message_charge  INTEGER default -1, id_der_comm_charge INTEGER default -1, " +
            "id_der_like_charge INTEGER default -1, " +
            "date_der_update_conversations TEXT default '', account text);";

	//création des index
	public static final String INDEX_BOUTEILLE_1 = "create index idxBtAccount on bouteille(account);";
	/**
	 * These bouteille indexes cover the columns BouteillesDAO filters or sorts on: account,
	 * is_my_bouteille and date_envoi.
	 */
	public static final String INDEX_BOUTEILLE_2 = "create index idxBtDCom on bouteille(id_dernier_comm_charge);";
	public static final String INDEX_BOUTEILLE_3 = "create index idxBtDenvoi on bouteille(date_envoi);";
	public static final String INDEX_BOUTEILLE_4 = "create index idxBtMimb on bouteille(is_my_bouteille);";
	public static final String INDEX_COMMENTAIRE_1 = "create index idxcommMid on commentaire(message_id);";
	public static final String INDEX_COMMENTAIRE_2 = "create index idxcommAccount on commentaire(account);";
	public static final String INDEX_COMMENTAIRE_3 = "create index idxcommDenvoi on commentaire(date_envoi);";
	public static final String INDEX_CACHE_INFOS_1 = "create index idxcacheinfoccount on cache_infos(account);";

    /**
     * Despite its name, this index is on conversation.account.
     */
    public static final String INDEX_CONVERSATION_1 = "create index idxconvid on conversation(account);";
	public static final String INDEX_MESSAGE_PRIVE_1 = "create index idxmpAccount on message_prive(account);";
	public static final String INDEX_MESSAGE_PRIVE_2 = "create index idxmpconvid on message_prive(conversation_id);";
	public static final String INDEX_MESSAGE_PRIVE_3 = "create index idxmpdate on message_prive(date_envoi);";


	/**
	 * Each reinit delete binds the account as its only argument and removes that account's rows
	 * from one table.
	 */
	public static String reinitBouteilles = "delete from bouteille where account=?;";

	public static String reinitConversations = "delete from conversation where account=?;";

	public static String reinitCommentaires = "delete from commentaire where account=?;";

	public static String reinitMessagePrive = "delete from message_prive where account=?;";

    /**
     * Resets all four markers of one account at once; the four statements below reset one marker
     * each. The quoted '-1' is stored as integer -1 through SQLite's integer column affinity.
     */
    public static String reinitCacheInfos = "update cache_infos set id_der_message_charge='-1',id_der_comm_charge='-1',id_der_like_charge='-1',date_der_update_conversations=''  where account=?";

	public static String reinitCacheInfosMessage = "update cache_infos set id_der_message_charge='-1'  where account=?";
	public static String reinitCacheInfosComm = "update cache_infos set id_der_comm_charge='-1' where account=?";
	public static String reinitCacheInfosLike = "update cache_infos set id_der_like_charge='-1'  where account=?";
	public static String reinitCacheInfosConversation = "update cache_infos set date_der_update_conversations=''  where account=?";


	/**
	 * Tables are created before indexes because each CREATE INDEX needs its table to exist.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		//on crée les tables à partir des requêtes ci-dessus
		db.execSQL(CREATE_BOUTEILLE);
		db.execSQL(CREATE_COMMENTAIRE);
        db.execSQL(CREATE_CONVERSATION);
        db.execSQL(CREATE_MESSAGE_PRIVE);
        db.execSQL(CREATE_CACHE_INFOS);


		//index
		db.execSQL(INDEX_BOUTEILLE_1);
		db.execSQL(INDEX_BOUTEILLE_2);
		db.execSQL(INDEX_BOUTEILLE_3);
		db.execSQL(INDEX_BOUTEILLE_4);
		db.execSQL(INDEX_COMMENTAIRE_1);
		db.execSQL(INDEX_COMMENTAIRE_2);
		db.execSQL(INDEX_COMMENTAIRE_3);
        db.execSQL(INDEX_CONVERSATION_1);
        db.execSQL(INDEX_MESSAGE_PRIVE_1);
        db.execSQL(INDEX_MESSAGE_PRIVE_2);
        db.execSQL(INDEX_MESSAGE_PRIVE_3);
        db.execSQL(INDEX_CACHE_INFOS_1);
    }
	/**
	 * oldVersion and newVersion are ignored. Any version change discards all cached rows and cache
	 * markers rather than migrating them.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
		db.execSQL("drop table bouteille;");
		db.execSQL("drop table commentaire;");
        db.execSQL("drop table conversation;");
        db.execSQL("drop table message_prive;");
        db.execSQL("drop table cache_infos;");

		// Rebuilds the same schema, empty, that a fresh install gets.
		onCreate(db);
	}
}
