/*
 * Fetches private messages received since a given date from GetMessagePrives.aspx, authenticated
 * by the user id and its signature. Each MESSAGE_PRIVE element is parsed with the shared
 * getMPFromNode. The messages are saved as the latest conversations and added to the Conversations
 * buffer, each as not unread.
 */
package com.nornero.refonte.bouteillealamer.webseervices;

import com.nornero.refonte.bouteillealamer.Buffers.Conversations;
import com.nornero.refonte.bouteillealamer.Buffers.UserId;
import com.nornero.refonte.bouteillealamer.MessagePrive;
import com.nornero.refonte.bouteillealamer.activities.ActivityBase;
import com.nornero.refonte.bouteillealamer.sqllite.CacheDAO;
import com.nornero.refonte.bouteillealamer.sqllite.ConversationsDAO;

import java.net.URLEncoder;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GetMessagesPrivesWs extends BaseWS {
    public GetMessagesPrivesWs(ActivityBase activity, String lastDateSync) {
        super(activity);

        this.mWsService = "GetMessagePrives.aspx";
        this.addParameter("uid", UserId.getInstance().getUserId(mActivity));
        this.addParameter("sig", UserId.getInstance().getUidSignature(mActivity));

        String encodedDate = "";
        // The date is URL-encoded as UTF-8. The catch takes any exception, including a null date,
        // and the parameter is then sent with the initial value.
        try {
            encodedDate = URLEncoder.encode(lastDateSync, "UTF-8");
        } catch (Exception e) {
            // ne devrait pas arriver ...
        }

        this.addParameter("fromDate", encodedDate);
    }

    @Override
    public void parseWSResponse(Document root) {
        if (mFailed) return;

        // Recopie la date a laquelle on a pris le dernier lot
        CacheDAO.setDateUpdateDerniereConv();

        List<MessagePrive> listePartielleF = new LinkedList<MessagePrive>();
        Boolean nonLu = false;

        // Parcours des messages recuperes
        NodeList nodes = root.getElementsByTagName("MESSAGE_PRIVE");
        for (int i=0; i<nodes.getLength(); i++) {
            Node nodeMP = nodes.item(i);
            MessagePrive messagePrive = getMPFromNode(nodeMP);



            listePartielleF.add(messagePrive);
        }

        // Persiste les derniers MP
        ConversationsDAO.persisteDernieresConversations(listePartielleF);

        // Ajoute les messages au buffer des conversations
        for (MessagePrive messagePrive : listePartielleF) {
            // Every message is added with FALSE. The returned value is only stored in nonLu.
            nonLu = Conversations.getInstance().addNewMP(messagePrive, Boolean.FALSE);
        }

        mActivity.onWSCompleted(this);
    }

}
