/*
 * Buffers the latest chat ("shout") messages and the highest shout id seen. peuplerMessagesFull
 * wipes everything and then loads a batch. peuplerMessagesPartiel replaces the list with a newer
 * batch but never lowers lastShoudId, so between RAZ calls it holds the highest id loaded.
 */
package com.nornero.refonte.bouteillealamer.Buffers;

import android.util.Log;

import com.nornero.refonte.bouteillealamer.ChatMessage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.TreeSet;

public class Chatbox {

    private static Chatbox ourInstance;

    // -- garde en memoire les derniers messages recus ** toutes commentaires confondus **
    private ArrayList<ChatMessage> listeMessages = new ArrayList<>();
    /**
     * Ids of the current batch; both populate methods add every message here as well.
     */
    private TreeSet<String> idsDerniersMessagesRecus = new TreeSet<>();
    /**
     * Stays -1 until a message is loaded.
     */
    private int lastShoudId = -1;
    private int fromShoutId = -1;


    public Boolean isFreshInit = true;

    public static Chatbox getInstance() {
        if (ourInstance == null) {
            ourInstance = new Chatbox();
            ourInstance.isFreshInit = true;
        } else
            ourInstance.isFreshInit = false;
        return ourInstance;
    }

    public static void forceNouvelleInstance(){
        ourInstance = new Chatbox();
        ourInstance.isFreshInit = false;
    }

    public Integer getFromShoutId(){
        return fromShoutId;
    }

    public ArrayList<ChatMessage> getAllMessages(){
        // Shallow copy, so callers can reorder it without touching the buffer but share the
        // message objects.
        return (ArrayList<ChatMessage>) listeMessages.clone();
    }

    public Integer getLastShoutId(){
        return lastShoudId;
    }

    public ArrayList<ChatMessage> getLastMessagesReceived(){
        ArrayList<ChatMessage> messages = new ArrayList<>();
        // Every listed message's id is in the set, so this returns the whole current batch in
        // order.
        for(ChatMessage msg : listeMessages){
            if(idsDerniersMessagesRecus.contains(msg.id))
                messages.add(msg);
        }
        return  messages;
    }

    public void peuplerMessagesFull(Collection<ChatMessage> messages){
        RAZ();

        for(ChatMessage bmsg : messages) {
            // Ids must be decimal integers, otherwise parseInt throws and the batch stops
            // part-way.
            Integer id = Integer.parseInt(bmsg.id);
            if (id > lastShoudId) lastShoudId = id;
            listeMessages.add(bmsg);
            idsDerniersMessagesRecus.add(bmsg.id);
        }
    }

    public void RAZ(){
        lastShoudId = -1;
        fromShoutId = -1;
        listeMessages.clear();
        idsDerniersMessagesRecus.clear();
    }

    public void peuplerMessagesPartiel(Collection<ChatMessage> messages, Integer fromId){
        // lastShoudId is not reset here: loading ids 5 and 7 after a maximum of 9 leaves it at 9.
        fromShoutId = fromId;
        listeMessages.clear();
        idsDerniersMessagesRecus.clear();

        for(ChatMessage bmsg : messages) {
            Integer id = Integer.parseInt(bmsg.id);
            if (id > lastShoudId) lastShoudId = id;
            listeMessages.add(bmsg);
            idsDerniersMessagesRecus.add(bmsg.id);
        }

        Log.d("chatbox","peuplerMessagePartiels from " + fromId.toString() + " to " + new Integer(lastShoudId).toString());
    }
}
