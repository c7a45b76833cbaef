/*
 * Gives access to the user identifier, a signature derived from it, and the persisted flag for
 * accepted terms under key cguok in the balmsprefs preferences. Access goes through a singleton
 * built like the other buffers, with an isFreshInit flag. The identifier comes from
 * PreferencesFactory, trimmed. The signature is the uppercase hex MD5 of that identifier followed
 * by a fixed suffix.
 */
package com.nornero.refonte.bouteillealamer.Buffers;

import android.content.Context;
import android.content.SharedPreferences;

import com.nornero.refonte.bouteillealamer.BouteilleApplication;
import com.nornero.refonte.bouteillealamer.PreferencesFactory;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class UserId {
    //==============================================================================================
    private static UserId ourInstance = null;
    public Boolean isFreshInit = true;

    private UserId() {}

    public static UserId getInstance() {
        if ( ourInstance == null ) {
            ourInstance = new UserId();
            ourInstance.isFreshInit = true;
        } else {
            ourInstance.isFreshInit = false;
        }
        return ourInstance;
    }

    public static void forceNouvelleInstance() {
        ourInstance = new UserId();
        ourInstance.isFreshInit = false;
    }

    //==============================================================================================
    private String  uid             = "";
    /**
     * Resolved when the instance is built, so the application context must already exist at the
     * first getInstance call.
     */
    SharedPreferences prefs         = BouteilleApplication.getContext().getSharedPreferences( "balmsprefs", Context.MODE_PRIVATE );

    /**
     * The Context argument is ignored; the value is read again from PreferencesFactory on each
     * call.
     */
    public String getUserId( Context c ) {
        return PreferencesFactory.sharedInstance().getUserId().trim();
    }

    public Boolean isCguAcceptee() {
        return prefs.getBoolean( "cguok", false );
    }

    public void setCguAcceptee() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean( "cguok", true );
        // commit writes synchronously, and its boolean result is ignored here.
        editor.commit();
    }
    public void setCguNonAcceptee() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean( "cguok", false );
        editor.commit();
    }


    public String getUidSignature( Context c ) {
        return md5( getUserId( c ) + "SIGNATURE_SALT_PLACEHOLDER" );

    }

    /**
     * Each digest byte becomes two hex digits, high nibble first: 0x3A gives 3 then a, which the
     * final uppercase turns into 3A. The 16 MD5 bytes therefore give 32 characters. If MD5 is
     * unavailable, the method returns "-" instead.
     */
    private String md5(String s) {
        try {
            MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
            digest.reset();
            // getBytes uses the platform default charset, so non-ASCII identifiers hash according
            // to that charset.
            digest.update(s.getBytes());
            byte[] hash = digest.digest();
            int len = hash.length;
            StringBuilder sb = new StringBuilder(len << 1);
            for (int i = 0; i < len; i++) {
                sb.append(Character.forDigit((hash[i] & 0xf0) >> 4, 16));
                sb.append(Character.forDigit(hash[i] & 0x0f, 16));
            }
            return sb.toString().toUpperCase ();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "-";
    }

}
