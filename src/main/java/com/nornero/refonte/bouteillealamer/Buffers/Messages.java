/*
 * Central buffer for message lists: received messages browsed one at a time through a list
 * iterator, several top and user lists, and unread id sets split into my messages, followed
 * messages and group messages. Each peuplerX method appends to or replaces one list through
 * peuplerMessages, which also records every buffered id so that setUnread can tell whether an id
 * is already known. The list getters return shallow copies, and raz empties only the received list
 * and the known ids while raising the update flags. peuplerUserMessages must run before
 * peuplerMessagesRecus for own messages to be filtered out.
 */
package com.nornero.refonte.bouteillealamer.Buffers;

import android.graphics.Typeface;
import android.util.Log;

import com.nornero.refonte.bouteillealamer.BALMMessage;
import com.nornero.refonte.bouteillealamer.GroupeMessages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.TreeSet;

public class Messages {

    public static final Typeface casualFont = Typeface.create("casual", Typeface.NORMAL);
    public static GroupeMessages currentGroupeBuffer = null;
    public Boolean isFreshInit = true;
    private static Messages ourInstance;
    private List<BALMMessage> mMessagesRecus = new LinkedList<>(); // -- pour le parcours next/prev des messages recus
    /**
     * Ids of every message put into any list since the last raz, not only received ones.
     */
    private TreeSet<String> idsMessagesRecus = new TreeSet<>();
    /**
     * Cursor over mMessagesRecus; null until peuplerMessagesRecus runs and again after raz.
     */
    ListIterator<BALMMessage> mMsgIterator = null;

    public HashMap<Long,Long> derniersCommsIdMessage=new HashMap<>();
    private ArrayList<BALMMessage> mTopMessages = new ArrayList<>();
    private ArrayList<BALMMessage> mTopCommentes = new ArrayList<>();
    private ArrayList<BALMMessage> mTopDefi = new ArrayList<>();
    private ArrayList<BALMMessage> mUserMessages = new ArrayList<>();
    private ArrayList<BALMMessage> mUserSuivis = new ArrayList<>();
    private ArrayList<BALMMessage> mGroupesMessages= new ArrayList<>();


    /**
     * Filled by peuplerUserMessages and used to drop own messages from the received and followed
     * lists.
     */
    private TreeSet<String> idsMesMessages= new TreeSet<>();         // mes Messages
    private TreeSet<String> mNewMyMessagesIds = new TreeSet<>();     // mes messages avec nouveaux commentaires
    private TreeSet<String> mNewMessagesSuivisIds = new TreeSet<>(); // messages que je suis
    private TreeSet<String> mNewMessagesGroupes = new TreeSet<>();

    public BALMMessage dernierMessageRecu = null;
    public boolean updateMesMessagesNeeded = true;
    public boolean updateMessagesSuivis = true;
    public boolean updateMessagesPriveesNeeded = true;


    public String ecranAvantLireMessage = "";


    public static BALMMessage currentMessageBuffer = null;



    public static synchronized Messages getInstance() {

        if (ourInstance == null) {
            ourInstance = new Messages();
            ourInstance.isFreshInit = true;
        } else
            ourInstance.isFreshInit = false;
        return ourInstance;

    }

    public static void forceNouvelleInstance(){
        ourInstance = new Messages();
        ourInstance.isFreshInit = false;
    }


    private Messages() {
    }

    public Boolean isChatBoxOk(){
        return false;
    }

    public int getNMyMessagesNonLus() {
        return mNewMyMessagesIds.size();
    }

    public int getNMessagesCommentesNonLus() {
        return mNewMessagesSuivisIds.size();
    }

    public int getNMessagesGroupesNonLus() {
        return mNewMessagesGroupes.size();
    }

    public void peuplerMessagesRecus(List<BALMMessage> msgs, boolean reset) {
        peuplerMessages(mMessagesRecus, msgs,reset,true);
        // A new iterator starts before the first element, so appending a batch restarts browsing
        // from the first message.
        mMsgIterator = mMessagesRecus.listIterator();
    }

    public void peuplerTopMessages(List<BALMMessage> msgs, boolean reset) {
        peuplerMessages(mTopMessages, msgs,reset,false);
    }

    public void peuplerTopCommentes(List<BALMMessage> msgs, boolean reset){
        peuplerMessages(mTopCommentes, msgs,reset,false);
    }

    public void peuplerTopDefi(List<BALMMessage> msgs, boolean reset){
        peuplerMessages(mTopDefi, msgs,reset,false);
    }

    public void peuplerGroupesMessages(List<BALMMessage> msgs, boolean reset){
        peuplerMessages(mGroupesMessages, msgs,reset,false);
    }

    public void peuplerUserMessages(List<BALMMessage> msgs, boolean reset) {
        // Ids are recorded before the list is filled, so the filter in peuplerMessages already
        // knows them.
        if (reset) idsMesMessages.clear();
        for (BALMMessage msg : msgs) idsMesMessages.add(msg.id);
        peuplerMessages(mUserMessages, msgs, reset,false);
    }

    public Boolean isMyMessage(String id){
        return idsMesMessages.contains(id);
    }

    public void peuplerUserComments(List<BALMMessage> msgs, boolean reset) {
        peuplerMessages(mUserSuivis, msgs, reset, true);
    }

    public Boolean isUnread(BALMMessage message) {
        synchronized (this) {
            return  mNewMyMessagesIds.contains(message.id) ||
                    mNewMessagesSuivisIds.contains(message.id) ||
                    mNewMessagesGroupes.contains(message.id);

        }
    }

    public void setRead(BALMMessage message){
        synchronized (this) {
            // The id overload takes no lock itself; this overload holds the instance lock around
            // it.
            setRead(message.id);
        }
    }

    public void setRead(String id){
         mNewMyMessagesIds.remove(id);
         mNewMessagesSuivisIds.remove(id);
         mNewMessagesGroupes.remove(id);
    }

    public void setUnread(String id, boolean myMessage, boolean groupeMessage){

        synchronized (this) {
            // An id missing from every buffered list raises both update flags; new Integer(id)
            // throws NumberFormatException if the id is not a decimal integer.
            if (!idsMessagesRecus.contains(id)){
                Log.d("menuprinc","message "+new Integer(id)+" non trouve dans mesMessages");
                updateMessagesSuivis = true;
                updateMesMessagesNeeded = true;
            }
            // Each id goes into exactly one set: my messages first, then group, otherwise
            // followed.
            if (myMessage) mNewMyMessagesIds.add(id);
            else if (groupeMessage) mNewMessagesGroupes.add(id);
            else
                mNewMessagesSuivisIds.add(id);
        }
    }

    public void reinitMesMessagesNonLus() {
        mNewMyMessagesIds.clear();
    }

    public void reinitMessagesCommentesNonLus() {mNewMessagesSuivisIds.clear();}

    public int getUnreadCount() {
        // Group messages are left out of this count, although isUnread checks them.
        return (mNewMyMessagesIds.size() + mNewMessagesSuivisIds.size());
    }

    public ArrayList<BALMMessage> getTopMessages(){
        // Shallow copy: the list can be changed freely, but the messages are shared with the
        // buffer.
        return (ArrayList<BALMMessage>)mTopMessages.clone();
    }

    public ArrayList<BALMMessage> getTopCommentes(){
        return (ArrayList<BALMMessage>)mTopCommentes.clone();
    }

    public ArrayList<BALMMessage> getTopDefi(){
        return (ArrayList<BALMMessage>)mTopDefi.clone();
    }

    public ArrayList<BALMMessage> getUserMessages(){
        return (ArrayList<BALMMessage>)mUserMessages.clone();
    }

    public ArrayList<BALMMessage> getUserSuivis(){
        return (ArrayList<BALMMessage>)mUserSuivis.clone();
    }

    public ArrayList<BALMMessage> getGroupesMessages(){
        return (ArrayList<BALMMessage>)mGroupesMessages.clone();
    }

    private void peuplerMessages(List<BALMMessage> aList, List<BALMMessage> toAdd, boolean reset, boolean clearMesMessages) {
        if (reset)
            aList.clear();

        // Ids of messages kept from earlier batches are recorded again, which matters after raz
        // has emptied the id set.
        for (BALMMessage message : aList) {
            idsMessagesRecus.add(message.id);
        }
        for (BALMMessage message : toAdd) {
            // Own messages are skipped only when clearMesMessages is true; duplicates are not
            // checked, so the same id can be added twice.
            if (!idsMesMessages.contains(message.id) || !clearMesMessages) {
                aList.add(message);
                idsMessagesRecus.add(message.id);
            }
        }
        Log.d("buffer messages : ", aList.size() + " messages.");
    }

    public void raz() {

        // Top, user and group lists and the unread sets survive a raz.
        currentMessageBuffer = null;

        // -- vider la liste des messages non parcourus
        idsMessagesRecus.clear();
        mMsgIterator = null;
        mMessagesRecus.clear();

        updateMessagesSuivis = true;
        updateMesMessagesNeeded = true;
    }

    public BALMMessage currentMessage() {
        return dernierMessageRecu;
    }

    public BALMMessage previousMessage() {
        if (mMsgIterator != null) {
            // With A, B, C loaded and B shown, the cursor sits after B; two steps back and one
            // forward return A and leave the cursor after A. With A shown, A is returned again.
            if (mMsgIterator.hasPrevious())
            {
                dernierMessageRecu = mMsgIterator.previous();
                // the cursor stood after the message shown: step back over it too, then stand after the one returned, as next() does
                if (mMsgIterator.hasPrevious()) dernierMessageRecu = mMsgIterator.previous();
                mMsgIterator.next();
                return dernierMessageRecu;
            }
        }

        Log.d("receptionws","----- next message vide");


        return null;
    }

    /**
     * Returns null when nothing is loaded or the end is reached; dernierMessageRecu keeps the last
     * message returned.
     */
    public BALMMessage nextMessage() {

        if (mMsgIterator != null) {
            if (mMsgIterator.hasNext()) {
                Log.d("receptionws","----- next message bien rempli");
                dernierMessageRecu = mMsgIterator.next();
                return dernierMessageRecu;
            }
        }

        Log.d("receptionws","----- next message vide");

        return null;
    }


}
