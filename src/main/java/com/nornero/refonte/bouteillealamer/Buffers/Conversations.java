/*
 * Keeps the private conversations loaded so far, the ids of loaded and unread conversations, and
 * per-conversation side data in public maps. Incoming private messages go through addNewMP, which
 * appends to a loaded conversation or creates a new one. It returns TRUE when the message was
 * already read, or when it was unread and recorded in dernierMpDestConv. Methods that touch the
 * conversation list or the loaded set lock on the list itself; of the methods that change the
 * unread set, only setUnread by id does so under that lock.
 */
package com.nornero.refonte.bouteillealamer.Buffers;

import com.nornero.refonte.bouteillealamer.Conversation;
import com.nornero.refonte.bouteillealamer.MessagePrive;
import com.nornero.refonte.bouteillealamer.webseervices.BaseWS;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

public class Conversations {

    private static Conversations ourInstance;

    /**
     * Ids of conversations marked unread; getUnreadCount returns its size.
     */
    private TreeSet<String> mUnreadConversations = new TreeSet<>();
    /**
     * Ids of conversations created by addNewMP; reset clears it but removeConversation does not.
     */
    private TreeSet<String> convsChargees = new TreeSet<>();


    public Boolean isFreshInit = true;
    public String idDerniereConv = "";
    public String messageEnCours = "";
    public String messageOrigineNewMp = "";
    public String pseudoDestMp = "";
    public HashMap<String, Integer> dernierMpNonVuConv = new HashMap<>();
    public HashMap<String, Long> dernierMpChargeConv = new HashMap<>();
    public HashMap<String, MessagePrive> dernierMpDestConv = new HashMap<>();
    private List<Conversation> mConversations = new ArrayList<>();

    public static Conversations getInstance() {
        if (ourInstance == null) {
            ourInstance = new Conversations();
            ourInstance.isFreshInit = true;
        } else
            ourInstance.isFreshInit = false;

        return ourInstance;
    }

    public static void forceNouvelleInstance() {
        ourInstance = new Conversations();
        ourInstance.isFreshInit = false;
    }

    private Conversations() {
    }

    // -- images become a full url, long texts are shortened
    public static String prepareForQuoteMessage(String message) {
        String toRet = message.trim();
        if (toRet.startsWith("/imgs/")) {
            toRet = (BaseWS.getBaseUrl() + toRet.replace("/imgs", "imgs")).split(";")[0];
        } else if (toRet.length() > 50) {
            toRet = toRet.substring(0, Math.min(80, toRet.length() - 1)) + " ...";
        }
        return toRet;
    }

    public void reset() {
        mConversations.clear();
        // Unread ids and the per-conversation maps are kept.
        convsChargees.clear();
    }

    public void resetNotifs() {
        mUnreadConversations.clear();
    }

    public void removeNotifRam(String convId) {
        mUnreadConversations.remove(convId);
    }

    public void clearConversation(String id) {
        synchronized (mConversations) {
            // Only the first conversation with that id is cleared.
            for (Conversation conversation : mConversations) {
                if (conversation.getId().equals(id)) {
                    conversation.clearMessages();
                    break;
                }
            }
        }
    }

    public void removeConversation(String id) {
        synchronized (mConversations) {
            Conversation aSuppr = null;
            Iterator<Conversation> iterator = mConversations.iterator();
            while (iterator.hasNext()) {
                Conversation conversation = iterator.next();
                if (conversation.getId().equals(id)) {
                    aSuppr = conversation;
                    conversation.clearMessages();
                    break;
                }
            }
            if (aSuppr != null) {
                mConversations.remove(aSuppr);

            }
        }
    }

    public Boolean addNewMP(MessagePrive mpToAdd, Boolean unRead) {
        Boolean deMonCompte;
        // Compares by reference to Boolean.TRUE; the starting result is TRUE for an already-read
        // message and FALSE for an unread one.
        if (unRead == Boolean.TRUE)
            deMonCompte = Boolean.FALSE;
        else
            deMonCompte = Boolean.TRUE;

        synchronized (mConversations) {

            // If an id is in the loaded set but its conversation is gone from the list, for
            // example after removeConversation, the search falls through and a new conversation is
            // created.
            if (convsChargees.contains(mpToAdd.mConversationId))
                for (Conversation conversation : mConversations) {
                    if (conversation.getId().equals(mpToAdd.mConversationId)) {
                        conversation.addMessage(mpToAdd);
                        // The message is recorded as the latest from the other side only when it
                        // is unread, not sent by the current account, and its trimmed pseudo has
                        // more than one character; then the result becomes TRUE.
                        if (!mpToAdd.mCompteSender.equalsIgnoreCase(Account.getInstance().getAccount()) && unRead == Boolean.TRUE
                                && mpToAdd.pseudo.trim().length()>1) {
                            dernierMpDestConv.put(conversation.getId(), mpToAdd);
                            deMonCompte = Boolean.TRUE;
                        }
                        return deMonCompte;
                    }
                }

            Conversation conversation = new Conversation(mpToAdd.mConversationId);
            conversation.addMessage(mpToAdd);
            // A new conversation skips the sender check and rejects only the "?" pseudo.
            if (!mpToAdd.pseudo.equals("?") && unRead == Boolean.TRUE) {
                dernierMpDestConv.put(conversation.getId(), mpToAdd);
                deMonCompte = Boolean.TRUE;
            }
            mConversations.add(conversation);
            convsChargees.add(mpToAdd.mConversationId);

        }
        return deMonCompte;
    }

    public Conversation getConversation(String id) {
        synchronized (mConversations) {
            for (Conversation conversation : mConversations) {
                if (conversation.getId().equals(id)) {
                    return conversation;
                }
            }
        }
        return null;
    }

    public List<Conversation> getConversations() {
        // Returns the live list, not a copy; the other methods lock on this same object.
        return mConversations;
    }

    public void setUnread(String conversationId) {
        synchronized (mConversations) {
            // When an unread conversation is not loaded yet, Messages.updateMessagesPriveesNeeded
            // is set.
            if (!convsChargees.contains(conversationId)) {
                Messages.getInstance().updateMessagesPriveesNeeded = true;
            }
            mUnreadConversations.add(conversationId);
        }
    }

    public void setRead(String conversationId) {
        mUnreadConversations.remove(conversationId);
    }

    public boolean isUnread(String conversationId) {
        return mUnreadConversations.contains(conversationId);
    }

    /**
     * Unlike the id overload, this neither locks nor checks whether the conversation is loaded.
     */
    public void setUnread(Conversation conversation) {
        mUnreadConversations.add(conversation.getId());
    }

    public void setRead(Conversation conversation) {
        mUnreadConversations.remove(conversation.getId());
    }

    public boolean isUnread(Conversation conversation) {
        return mUnreadConversations.contains(conversation.getId());
    }

    public int getUnreadCount() {
        return mUnreadConversations.size();
    }

}
