/*
 * Loads the private messages of one conversation from GetConversation.aspx. Only messages above
 * the last loaded id are requested, so each call fetches what is new. The received messages are
 * saved through MessagesPrivesDAO, and the last id is recorded in both the database and the
 * Conversations map. The messages are then added to the conversation buffer and to the
 * DetailConversationActivity list adapter.
 */
package com.nornero.refonte.bouteillealamer.webseervices;

import com.nornero.refonte.bouteillealamer.Buffers.Conversations;
import com.nornero.refonte.bouteillealamer.Buffers.UserId;
import com.nornero.refonte.bouteillealamer.MessagePrive;
import com.nornero.refonte.bouteillealamer.activities.ActivityBase;
import com.nornero.refonte.bouteillealamer.activities.DetailConversationActivity;
import com.nornero.refonte.bouteillealamer.sqllite.MessagesPrivesDAO;

import java.util.LinkedList;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GetConversationWS extends BaseWS {

    private String conversationId;
    /**
     * Highest message id known for the conversation. A negative value means nothing is loaded yet.
     */
    private Long midMin = -1L;

    public GetConversationWS(ActivityBase activity, String conversationId){
        super(activity);

        this.mWsService = "GetConversation.aspx";
        this.addParameter("uid", UserId.getInstance().getUserId(mActivity));
        this.addParameter("sig", UserId.getInstance().getUidSignature(mActivity));
        this.addParameter("groupe", conversationId);

        // The in-memory map wins over the database value.
        if (Conversations.getInstance().dernierMpChargeConv.containsKey(conversationId)){
            this.midMin = Conversations.getInstance().dernierMpChargeConv.get(conversationId);
        }
        else{
            this.midMin = MessagesPrivesDAO.getIdLastMPForConversation(conversationId);
        }

        // midmin is sent only for a non-null, non-negative id. Otherwise the server is asked for
        // the whole conversation.
        if (this.midMin != null && this.midMin >= 0L) {
            this.addParameter("midmin", this.midMin.toString());
        }

        this.conversationId = conversationId;
    }

    @Override
    public void parseWSResponse(Document root) {
        if (mFailed) return;

        // si on charge sans MidMin (premier chargement de la page), on efface la conversation pour la rafraichir
        if (this.midMin < 0L) {
            Conversations.getInstance().clearConversation(conversationId);
        }

        final LinkedList<MessagePrive> listePartielleF = new LinkedList<MessagePrive>();
        // the midmin sent: the messages above it are the new ones
        final Long midMinAppel = this.midMin;

        // Parcours des messages recuperes
        NodeList nodes = root.getElementsByTagName("MESSAGE_PRIVE");
        Boolean nonLu = Boolean.FALSE;
        for (int i=0; i<nodes.getLength(); i++) {
            Node nodeMP = nodes.item(i);
            MessagePrive messagePrive = getMPFromNode(nodeMP);

            Long mid = Long.parseLong(messagePrive.mId);
            // Takes the maximum: with midMin 40 and ids 41, 45 and 43, midMin becomes 45.
            if (mid > this.midMin) this.midMin = mid;

            listePartielleF.add(messagePrive);
        }

        MessagesPrivesDAO.persisteMessagesPrivesPourConversation(conversationId, listePartielleF);
        MessagesPrivesDAO.updateIdDernierMPChargeConversation(conversationId, this.midMin.toString());
        Conversations.getInstance().dernierMpChargeConv.put(conversationId, this.midMin);


        // Ajoute les messages au buffer des conversations
        for (MessagePrive messagePrive : listePartielleF) {
            // The first call passes TRUE because nonLu starts FALSE. Each later call passes the
            // opposite of what the previous addNewMP returned.
            nonLu = Conversations.getInstance().addNewMP(messagePrive, nonLu == Boolean.TRUE ? Boolean.FALSE : Boolean.TRUE);
        }


        // Actualise le listview des messages
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // ajoute les nouveaux MP a la liste et actualise le listview
                ((DetailConversationActivity) mActivity).adapter.addAll(listePartielleF, midMinAppel);
            }
        });

        mActivity.onWSCompleted(this);
    }
}
