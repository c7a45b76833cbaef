/*
 * Holds the results of the latest message search as a process-wide singleton, plus a static slot
 * for the message currently being shown. getInstance creates the instance on first use and marks
 * it with isFreshInit, which ActivityBase.isRestartNeeded reads to detect lost static state. Later
 * getInstance calls clear that flag. setResultats and reinit change the list while holding the
 * instance lock.
 */
package com.nornero.refonte.bouteillealamer.Buffers;

import android.util.Log;

import com.nornero.refonte.bouteillealamer.BALMMessage;

import java.util.ArrayList;

public class ResultatsRecherche {

    //==============================================================================================
    private static ResultatsRecherche ourInstance = null;
    public Boolean isFreshInit = true;

    private ResultatsRecherche() {}

    public static ResultatsRecherche getInstance() {
        if ( ourInstance == null ) {
            ourInstance = new ResultatsRecherche();
            // Only the call that creates the instance sees true; every later getInstance call sets
            // the flag back to false.
            ResultatsRecherche.ourInstance.isFreshInit = true;
        } else {
            ResultatsRecherche.ourInstance.isFreshInit = false;
        }
        return ourInstance;
    }

    /**
     * Replaces the instance with one holding an empty list but marks it not fresh, so
     * isRestartNeeded does not treat this reset as lost state.
     */
    public static void forceNouvelleInstance() {
        ourInstance = new ResultatsRecherche();
        ResultatsRecherche.ourInstance.isFreshInit = false;
    }

    //resultats de la derniere recherche
    private ArrayList<BALMMessage> mMessagesSearch = new ArrayList<>();

    //message courant
    public static BALMMessage currentMessageBuffer;

    //==============================================================================================
    public ArrayList<BALMMessage> getResultatsDerniereRecherche() {
        // Returns the internal list itself, not a copy, so callers see later changes and read it
        // without taking the lock.
        return mMessagesSearch;
    }

    public void reinit() {
        synchronized( this ) {
            mMessagesSearch.clear();
        }
    }

    public void setResultats( ArrayList<BALMMessage> msgs ) {
        synchronized( this ) {
            mMessagesSearch.clear();
            mMessagesSearch.addAll( msgs );
            Log.d("search", "ajout de " + new Integer(msgs.size()).toString() + " resultats => " + new Integer(mMessagesSearch.size()).toString());
        }
    }

}
