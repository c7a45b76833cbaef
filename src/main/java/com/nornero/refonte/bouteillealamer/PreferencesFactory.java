/*
 * Keeps the app's persistent user state in four private SharedPreferences files, all reached
 * through one lazily created shared instance. The files hold blocked pseudos, a per-UUID
 * last-communication date or no-follow marker, general settings and push tokens, and the times
 * received messages were seen. Most setters write synchronously with commit(), while the
 * seen-message log and the open counter use apply(). The seen-message log is kept bounded: each
 * record adds a timestamp and triggers a purge of the oldest entries once the file grows well past
 * its limit.
 */
package com.nornero.refonte.bouteillealamer;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.util.Log;

import com.nornero.refonte.bouteillealamer.Buffers.Messages;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.UUID;

public class PreferencesFactory {
	
	private static final String FILE_BLOCKED_IDS = "MyBlocked";
	private static final String FILE_DATE_COMMS = "MyDatesComms";
	private static final String FILE_PREFS = "MyPrefs";
	private static final String FILE_DATE_VUES_MESS_RECUS = "datevuesmessrecus";

	/**
	 * The four files are opened when the instance is constructed, so
	 * BouteilleApplication.getContext() must already return a context by the first
	 * sharedInstance() call.
	 */
	SharedPreferences blockedUsers = BouteilleApplication.getContext().getSharedPreferences(FILE_BLOCKED_IDS, Context.MODE_PRIVATE);
	SharedPreferences datesComms = BouteilleApplication.getContext().getSharedPreferences(FILE_DATE_COMMS, Context.MODE_PRIVATE);
	SharedPreferences prefs = BouteilleApplication.getContext().getSharedPreferences(FILE_PREFS, Context.MODE_PRIVATE);
	SharedPreferences bouteillesVues = BouteilleApplication.getContext().getSharedPreferences(FILE_DATE_VUES_MESS_RECUS, Context.MODE_PRIVATE);

	private static PreferencesFactory instance = null;
	
	
	/**
	 * Wipes all four files, including blocked users, the user id and push token state, but keeps the
	 * chosen language; getUserId() will then generate a fresh id.
	 */
	public void reinitAll(){
	
		blockedUsers.edit().clear().commit();
		datesComms.edit().clear().commit();
		// getLanguage() is evaluated before commit() runs, so it still reads the old value; when
		// no language was set it is null, and putString with null removes the key instead.
		prefs.edit().clear().putString("lang", getLanguage()).commit();
		bouteillesVues.edit().clear().commit();
	}
	
	  /**
	   * Returns the single instance, creating it on the first call; every caller shares the same
	   * four SharedPreferences handles.
	   */
	  public static PreferencesFactory sharedInstance( ) {
		    if ( instance == null ) {
		       instance = new PreferencesFactory();
		    }
		    return instance;
	    }
	   
	  private PreferencesFactory(){

	  }
	  
	/**
	 * The stored value is either a date string from setDernierComm or the "NOFOLLOW" marker; an
	 * unknown UUID gives "".
	 */
	public String getDernierComm(String mUUID){
		return datesComms.getString(mUUID, "");
	}
	
	/**
	 * Anything other than the marker counts as followed, including an unknown UUID whose value is
	 * "".
	 */
	public boolean isFollowed(String mUUID){
		return !getDernierComm(mUUID).equals("NOFOLLOW");
	}
	
	/**
	 * Overwrites any stored date; a later setDernierComm on the same UUID replaces the marker and
	 * makes it followed again.
	 */
	public void unfollow(String mUUID){
		Editor editor = datesComms.edit();
		editor.putString(mUUID, "NOFOLLOW");
		editor.commit();
	}	
	
	/**
	 * Null, empty or whitespace-only tokens are ignored, so a stored token is never blanked out.
	 */
	public void setTokenPush(String push){
		if(push!=null && push.trim().length()>0){
			Editor editor = prefs.edit();
			editor.putString("tokenpush", push);
			editor.commit();
		}
	}	
	
	public void setLaskTokenRegisteredToWs(String push){
		if(push!=null && push.trim().length()>0){
			Editor editor = prefs.edit();
			editor.putString("tokenpushreg", push);
			editor.commit();
		}
	}	
	
	/**
	 * Size the seen-message log is trimmed back towards; getAllNbVuesMessages also compares
	 * against it.
	 */
	private static final Integer nbMaxBouteillesMemorisees = 500;
	
	/**
	 * apply() updates the in-memory map at once, so the size check below already counts the new
	 * key; with a limit of 500 the purge starts at 650 entries.
	 */
	public void setVueMessageReception(String msgUUID){
		int count=nbMaxBouteillesMemorisees;
		synchronized (bouteillesVues){
			Long mtps = System.currentTimeMillis();
			Editor editor = bouteillesVues.edit();
			editor.putLong(msgUUID,  mtps);
			editor.apply();
		}
		
		if(bouteillesVues.getAll().size() >= count*1.3){
			purgeNbVuesMessageReception();
		}
	}
	
	public void resetNbVuesMessageReception() {
		synchronized (bouteillesVues){
			Editor editor = bouteillesVues.edit();
			editor.clear();
			editor.commit();
		}
	}
	
	/**
	 * Above the limit the whole log is cleared rather than trimmed, so callers get at most 500
	 * entries or an empty map.
	 */
	public Map<String, Long> getAllNbVuesMessages(){
		if(bouteillesVues.getAll().size() > nbMaxBouteillesMemorisees)
			resetNbVuesMessageReception();
		return (Map<String, Long>) bouteillesVues.getAll();
	}
	
	public void purgeNbVuesMessageReception(){
		synchronized (bouteillesVues){
			// Number of oldest entries to drop, e.g. 650 stored entries give 650 - 500 + 2 = 152
			// removals, leaving 498.
			int count = bouteillesVues.getAll().size() - nbMaxBouteillesMemorisees + 2;
		
			LinkedList<String> toDelete = new LinkedList<String>();
	
			List<Entry<String, Long>> entries = new ArrayList<Entry<String, Long>>(((Map<String, Long>) bouteillesVues.getAll()).entrySet());
			// Sorting ascending by timestamp makes the loop below collect the oldest keys first.
			Collections.sort(entries, new Comparator<Entry<String, Long>>() {
			    public int compare(Entry<String, Long> a, Entry<String, Long> b) {
			        return a.getValue().compareTo(b.getValue());
			    }
			});
			
			// The loop stops after count keys, or earlier if entries run out; push order does not
			// matter since every collected key is removed.
			for(Entry<String, Long> utile:entries){
				toDelete.push(utile.getKey());
				if(toDelete.size() >= count){
					break;
				}
			}
			
	
			Editor editor = bouteillesVues.edit();
	
			for(String message:toDelete){
				editor.remove(message);		
			}
			
			editor.apply();
		}
	}

	public void setDateDernierMessageUtile() {
		Date now = new Date();
		Editor editor = prefs.edit();
		editor.putLong("datemessutile", now.getTime());
		editor.commit();
	}
	
	public void setDateDernierWarning(Date d) {
		Editor editor = prefs.edit();
		editor.putLong("datewarning", d.getTime());
		editor.commit();
	}
	
	public void setDateDernierWarning() {
		Date d = new Date();
		Editor editor = prefs.edit();
		editor.putLong("datewarning", d.getTime());
		editor.commit();
	}

	public Boolean isWarningNecessaire() {
		// A zero default means no useful message was ever recorded, which the derniermessutile > 0
		// test turns into no warning; a missing warning date lets the first warning through.
		long derniermessutile = prefs.getLong("datemessutile", 0);
		long datewarning = prefs.getLong("datewarning", 0);
		long now = new Date().getTime();
		
		// more than three days since the last useful message, at most one warning per hour
		return now - derniermessutile > 259200000L && derniermessutile > 0 && now - datewarning > 60*60*1000;
	}

	public void setIsActif(String valeur) {
		Editor editor = prefs.edit();
		editor.putString("isactif", valeur);
		editor.commit();
	}
	
	/**
	 * Only the exact string "0" makes the user inactive; a missing value defaults to "40".
	 */
	public boolean isUserActif() {
		return !prefs.getString("isactif", "40").equals("0");
	}
	
	public int getNiveauActivite(){
		// Doubles the stored level, e.g. the default "40" gives 80, while "0" is mapped to 5; a
		// non-numeric stored string makes parseInt throw NumberFormatException.
		int nivout = Integer.parseInt(prefs.getString("isactif", "40")) * 2;
		if(nivout == 0) nivout = 5;
		
		return nivout;
	}

	public void setTokenSentToBalmServer(Boolean b) {
		Editor editor = prefs.edit();
		editor.putBoolean("tokensent", b);
		editor.commit();		
	}
	
	public Boolean isTokenSent() {
		return prefs.getBoolean("tokensent", false);	
	}
	
	public Boolean isPushEnabled() {
		return prefs.getBoolean("push", true);	
	}
	
	public void setPushEnabled(Boolean b) {
		Editor editor = prefs.edit();
		editor.putBoolean("push", b);
		editor.commit();	
	}
	

	public Boolean isPreviewWebEnabled() {
		return prefs.getBoolean("previeweb", true);	
	}
	
	public void setPreviewWebEnabled(Boolean b) {
		Editor editor = prefs.edit();
		editor.putBoolean("previeweb", b);
		editor.commit();	
	}
	
	public void incNbOuverturesAppli(){
		Integer nbOpen = prefs.getInt("nb_open", 0);

		// The counter stops at 1000.
		if(nbOpen < 1000){
			nbOpen++;
			Editor editor = prefs.edit();
			editor.putInt("nb_open", nbOpen);
			editor.apply();
		}
	}
	
	public Boolean isDemandeNotationTodo(){
		// True only while the counter equals exactly 5 and no rating is stored; once the next open
		// moves it to 6 the condition cannot return.
		return (prefs.getInt("nb_open", 0) == 5 && prefs.getBoolean("notation", false) == false);
	}
	
	public void setNotationFaite(Boolean faite) {
		Editor editor = prefs.edit();
		editor.putBoolean("notation", faite);
		editor.commit();	
	}

	public String getTokenPush() {
		return prefs.getString("tokenpush", "");	
	}
	
	public String getLastTokenPushRegistered() {
		return prefs.getString("tokenpushreg", "");	
	}
	
	public boolean isSendingTokenRequired() {
		
		String tokenpush = prefs.getString("tokenpush", "");
		String tokenpushregistered = prefs.getString("tokenpushreg", "");
		// Example: push enabled, tokenpush "A" and tokenpushreg "B" or "" gives true; once
		// setLaskTokenRegisteredToWs("A") is called it gives false.
		return( isPushEnabled() && !tokenpush.isEmpty() && (tokenpushregistered.isEmpty()	|| !tokenpushregistered.equals(tokenpush)));
	}
	
	public void setDernierComm(String mUUID, String date){
		Editor editor = datesComms.edit();
		editor.putString(mUUID, date);
		editor.commit();
	}
	
	public boolean isBlocked(String pseudo){
		return blockedUsers.getBoolean(pseudo, false);
	}
	
	public void blockUser(String pseudo){
		Editor editor = blockedUsers.edit();
		editor.putBoolean(pseudo, true);
		// The block is committed to disk before Messages.getInstance().raz() runs.
		editor.commit();
		Messages.getInstance().raz();
	}

	public void setPseudo(String pseudo){
		Log.d("Preferences", "Set pseudo : "+pseudo);
		Editor editor = prefs.edit();
		editor.putString("pseudo", pseudo);
		editor.commit();
	}

	public String getPseudo(){
		String ret = prefs.getString("pseudo", "");
		Log.d("Preferences", "get pseudo : "+ret);
		return ret;
	}

	public void setActiverMiniatures(Boolean active){
		Editor editor = prefs.edit();
		editor.putBoolean("miniatures", active);
		editor.commit();
	}

	public Boolean getActiverMiniatures(){
		return prefs.getBoolean("miniatures", true);
	}

	public void enableHttps(Boolean active){
		Editor editor = prefs.edit();
		editor.putBoolean("https", active);
		editor.commit();
	}

	public Boolean isHttpsEnabled(){
		return prefs.getBoolean("https", true);
	}

	public void setChatboxNotifOk(){
		Editor editor = prefs.edit();
		editor.putBoolean("chatboxnotif", true);
		editor.commit();
	}

	public Boolean getChatBoxNotifOk(){
		return prefs.getBoolean("chatboxnotif", false);
	}

	public void forceNewUserId(){
		String uid = java.util.UUID.randomUUID().toString();
		SharedPreferences.Editor editor = this.prefs.edit();
		editor.putString("userId", uid);
		editor.commit();
	}

	/**
	 * Creates and persists a random UUID on the first call or after reinitAll, so later calls
	 * return the same id until forceNewUserId or reinitAll replaces it.
	 */
	public String getUserId(){
		String uid = prefs.getString("userId", "");
		if(uid.equals("")){
			uid = java.util.UUID.randomUUID().toString();
			SharedPreferences.Editor editor = this.prefs.edit();
			editor.putString("userId", uid);
			editor.commit();
		}
		return uid;
	}
	
	public String getLastPseudoUsed(){
		return prefs.getString("lastpseudo", "");
	}
	
	public void setLastPseudoUsed(String lastpseudo){
		// Empty names are skipped so the last real pseudo is kept.
		if(!"".equals(lastpseudo)) {
	 		 Editor editor = prefs.edit();
	 		 editor.putString("lastpseudo", lastpseudo);
	 		 editor.commit();
		}
	}
	
	public void setLanguageFr(){
		this.setLanguage("fr");
	}
	public void setLanguageEn(){
		this.setLanguage("en");
	}
	public String getLanguage(){
		// Returns null when no language was ever chosen.
		return prefs.getString("lang", null);
	}
	private void setLanguage(String lang){
		Editor editor = prefs.edit();
		editor.putString("lang", lang);
		editor.commit();
	}


	/**
	 * Unblocks everyone at once, then calls raz() on the Messages buffer as blockUser does.
	 */
	public void deleteBlockedUsers() {
		Editor editor = blockedUsers.edit();
		editor.clear();
		editor.commit();
		Messages.getInstance().raz();
	}

	public void setPremium(boolean p) {
		Editor editor = prefs.edit();
		editor.putBoolean("premium", p);
		editor.commit();
	}

	public boolean isPremium() {
		return prefs.getBoolean("premium", false);
	}

	public void setNotificationsMail(boolean active){
		Editor editor = prefs.edit();
		editor.putBoolean("notificationsmail", active);
		editor.commit();
	}

	public boolean isNotificationsMail(){
		return prefs.getBoolean("notificationsmail", false);
	}

	public void setRecevoirPhotos(boolean active){
		Editor editor = prefs.edit();
		editor.putBoolean("recevoirphotos", active);
		editor.commit();
	}

	public boolean getRecevoirPhotos(){
		return prefs.getBoolean("recevoirphotos", true);
	}

	public void setRecevoirTextes(boolean active){
		Editor editor = prefs.edit();
		editor.putBoolean("recevoirtext", active);
		editor.commit();
	}

	public boolean getRecevoirTextes(){
		return prefs.getBoolean("recevoirtext", true);
	}
	
}
