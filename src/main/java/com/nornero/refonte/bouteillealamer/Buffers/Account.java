/*
 * Holds the signed-in account name as a process-wide singleton backed by a private
 * SharedPreferences file, reading the stored value once when the instance is built. setAccount and
 * removeAccount write through to that file with synchronous commits, and getSignature derives an
 * uppercase MD5 hex tag from the stored name. getInstance builds the instance lazily and reports
 * through isFreshInit whether that call created it, while forceNouvelleInstance replaces it and
 * reads storage again.
 */
package com.nornero.refonte.bouteillealamer.Buffers;

import android.content.Context;
import android.content.SharedPreferences;

import com.nornero.refonte.bouteillealamer.BouteilleApplication;
import com.nornero.refonte.bouteillealamer.PreferencesFactory;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;

public class Account {

    private static final String PREF = "CptPref";
    private static final String KEY_CPT = "c";
    public static boolean externalStorageAllowed = true;
    /**
     * True only after the getInstance call that created the instance; later calls and
     * forceNouvelleInstance set it false.
     */
    public Boolean isFreshInit = true;
    private static Account ourInstance;
    private String mAccount;
    private SharedPreferences prefs = null;
    private Calendar dateDerniereVerif = null;

    public static Account getInstance() {
        if (ourInstance == null) {
            ourInstance = new Account();
            ourInstance.isFreshInit = true;
        } else
            ourInstance.isFreshInit = false;
        return ourInstance;
    }

    public static void forceNouvelleInstance(){
        ourInstance = new Account();
        ourInstance.isFreshInit = false;
    }

    private Account() {
        prefs = BouteilleApplication.getContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
        mAccount = prefs.getString(KEY_CPT, null);
        dateDerniereVerif = null;
    }

    public void setAccount(String account) {
        // Throws on a null argument; " Bob " is stored as "bob".
        mAccount = account.trim().toLowerCase();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_CPT, mAccount);
        editor.commit();
    }

    public void removeAccount() {
        if (mAccount != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove(KEY_CPT);

            // Runs only when an account is set, and requests a new user id before the removal is
            // committed.
            PreferencesFactory.sharedInstance().forceNewUserId();
            editor.commit();
            mAccount = null;
        }
    }

    public Boolean isRefreshChecksNotifsUtile(){
      // Returns true whatever dateDerniereVerif holds.
      return true;
    }

    public void forceRefreshNotifs(){
        dateDerniereVerif = null;
    }

    public String getAccount() {
        if (mAccount == null)return null;
        return mAccount.trim().toLowerCase();
    }

    public String getSignature() {
        if (mAccount==null)return null;
        // Hashes the lowercased name followed by a fixed suffix, then uppercases the 32-character
        // hex result.
        return md5(mAccount.toLowerCase()+"SIGNATURE_SALT").toUpperCase();
    }

    public boolean hasAccount() {
        return (mAccount != null);
    }



    public String md5(String s) {
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
            digest.reset();
            // getBytes uses the platform default charset, so non-ASCII names hash under that
            // encoding.
            digest.update(s.getBytes());
            byte[] messageDigest = digest.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder(messageDigest.length<<1);
            for (int i = 0; i < messageDigest.length; i++) {
                // Writes the high nibble and then the low nibble of each byte as lowercase hex, so
                // 0x0A becomes "0a" and leading zeros are kept.
                hexString.append(Character.forDigit((messageDigest[i]&0xF0)>>4, 16));
                hexString.append(Character.forDigit(messageDigest[i]&0xF, 16));
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Reached only when no MD5 provider exists.
        return null;
    }
}
