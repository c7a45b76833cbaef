/*
 * Caches the category id-to-name table and the categories the user has switched on, storing each
 * on/off flag as a boolean keyed by category id in the "categories" preferences file. Callers fill
 * the table with addCat, then lireCatEnabled loads the stored flags and switches on a default set
 * if none are stored. Changing flags through setEnabled or razEnabled also resets the Messages
 * buffer. Every instance method locks the singleton.
 */
package com.nornero.refonte.bouteillealamer.Buffers;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Pair;

import com.nornero.refonte.bouteillealamer.BouteilleApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

public class Categories {

    /**
     * Maps id to name, ordered by id as text, so "11" sorts before "2".
     */
    private TreeMap<String, String> mCatMap = new TreeMap<>();
    /**
     * Ids switched on in memory; isEnabled and getEnabledCategoriesForWS read preferences instead.
     */
    private TreeSet<String> mCatEnabled = new TreeSet<>();

    private static final String PREF = "categories";
    public Boolean isFreshInit = true;
    private static final String KEY_PREFS_CATS = "catEnabled";
    public static final int categorieIdGroupes = 11;
    private static Categories ourInstance;

    public static Categories getInstance() {
        if (ourInstance == null) {
            ourInstance = new Categories();
            ourInstance.isFreshInit = true;
        } else
            ourInstance.isFreshInit = false;
        return ourInstance;
    }

    public static void forceNouvelleInstance() {
        ourInstance = new Categories();
        ourInstance.isFreshInit = false;
    }

    private Categories() {
    }

    public static final String groupeIdNewcomersFr = "126";
    public static final String groupeNameNewcomersFr = "Premiers pas sur BALM";
    public static final String groupeIdNewcomersEn = "127";
    public static final String groupeNameNewcomersEn = "First steps on Message in a bottle";

    synchronized public boolean isInit() {
        return !mCatMap.isEmpty();
    }

    synchronized public void addCat(String idCat, String catName) {
        mCatMap.put(idCat, catName);
    }

    synchronized public ArrayList<Pair<String,String>> getCategories() {
        ArrayList<Pair<String,String>> aList = new ArrayList<> (mCatMap.size());
        for (Map.Entry<String, String> entry : mCatMap.entrySet()) {
            // Category "8" is never offered in this list, yet isEnabled always reports it as on.
            if ( entry.getKey().trim().equals("8"))continue;
            aList.add(new Pair<>(entry.getKey(),entry.getValue()));
        }

        // Sorted by name ignoring case, not by id.
        Collections.sort(aList, new Comparator<Pair<String, String>>() {
            @Override
            public int compare(Pair<String, String> lhs, Pair<String, String> rhs) {
                return lhs.second.compareToIgnoreCase(rhs.second) ;
            }
        });

        return aList;
    }

    synchronized public void raz(){
        mCatMap.clear();
        mCatEnabled.clear();
        Messages.getInstance().raz();
    }

    synchronized public void razEnabled(boolean enabled){
        Messages.getInstance().raz();
        SharedPreferences prefs = BouteilleApplication.getContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        mCatEnabled.clear();
        if (enabled)
        {
            for (String str : mCatMap.keySet())
            {
                // Skips every id whose text contains "16" or "27" anywhere, such as "27", "127" or
                // "160"; the stored flags of skipped ids are not written.
                if ((str.contains("16") || str.contains("27")))continue;
                editor.putBoolean(str, true);
                mCatEnabled.add(str);
            }
            editor.commit();
        }
    }

    synchronized public void lireCatEnabled(){
        SharedPreferences prefs = BouteilleApplication.getContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
        for (Map.Entry<String, String> entry : mCatMap.entrySet())
            if ( prefs.getBoolean(entry.getKey(),false)) mCatEnabled.add(entry.getKey());

        // When no known id has a stored flag, every id except the skipped ones is switched on and
        // saved.
        if (mCatEnabled.size() == 0)
            razEnabled(true);
    }

    synchronized public void setEnabled(String catId, boolean enabled) {
        // Unknown ids are ignored, so the category must be added first.
        if (!mCatMap.keySet().contains(catId))return;
        if (enabled)
            mCatEnabled.add(catId);
        else
            mCatEnabled.remove(catId);
        SharedPreferences prefs = BouteilleApplication.getContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(catId, enabled);
        editor.commit();
        // Messages.raz empties the received-message list and sets its update flags.
        Messages.getInstance().raz();
    }

    synchronized public String getEnabledCategoriesForWS(){
        String toRet = "";
        SharedPreferences prefs = BouteilleApplication.getContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
        for (String str : mCatMap.keySet())
            if ( prefs.getBoolean(str,false)){
                // Enabled ids 3 and 5 give ";3;5"; with none enabled the result is an empty
                // string.
                toRet += ";"+str;
            }
        return toRet;
    }

    synchronized public boolean isEnabled(String catId){
        // Category "8" is on regardless of stored flags; other ids are off when no flag is stored.
        if (catId.equals("8"))return true;
        SharedPreferences prefs = BouteilleApplication.getContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
        return prefs.getBoolean(catId,false);
    }
}
