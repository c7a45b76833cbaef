/*
 * Fetches the bottles sent by the current user from GetMessagesByUser.aspx, starting after the
 * last sent bottle id recorded in the cache. The parsed messages are saved through BouteillesDAO
 * and passed to the Messages buffer. Along the way, the highest id received is tracked.
 */
package com.nornero.refonte.bouteillealamer.webseervices;

import com.nornero.refonte.bouteillealamer.BALMMessage;
import com.nornero.refonte.bouteillealamer.Buffers.Messages;
import com.nornero.refonte.bouteillealamer.Buffers.UserId;
import com.nornero.refonte.bouteillealamer.activities.ActivityBase;
import com.nornero.refonte.bouteillealamer.sqllite.BouteillesDAO;
import com.nornero.refonte.bouteillealamer.sqllite.CacheDAO;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GetMessagesByUserWs extends BaseWS {

    /**
     * Starts from the cached last sent bottle id and is raised to the largest id seen in the
     * response.
     */
    Long lastIdBottleRead = -1L;

    public List<BALMMessage> messagesParses = new ArrayList<>();

	public GetMessagesByUserWs(ActivityBase activity) {
        super(activity);

        this.mWsService = "GetMessagesByUser.aspx";
        this.addParameter("uid", UserId.getInstance().getUserId(activity));
        this.lastIdBottleRead = CacheDAO.getLastSentBottleId();
        this.addParameter("from", lastIdBottleRead.toString());
        // Always sent with the value "1".
        this.addParameter("test", "1");
    }

    @Override
    public void parseWSResponse(Document root) {
        if (mFailed) return;

        NodeList nodes = root.getElementsByTagName("MESSAGE");

        // Cleared so the list holds only the messages from this response.
        messagesParses.clear();

        for (int i=0; i<nodes.getLength(); i++) {
            Node messageNode = nodes.item(i);
            BALMMessage message = getMessageFromNode(messageNode);

            // Mise a jour du compte de la bouteille la plus recente renvoyee (info a retourner lors de la recherche de nouvelles bouteilles)
            Long id = Long.valueOf(message.id);
            // Keeps the maximum: from 20, ids 22 and 21 leave it at 22.
            if (id > lastIdBottleRead) {
                lastIdBottleRead = id;

            }

            messagesParses.add(message);
        }

        BouteillesDAO.persisteMesBouteilles(messagesParses);

        // The messages are persisted before the buffer is populated, so the local store is written
        // first.
        Messages.getInstance().peuplerUserMessages(messagesParses, false);

        mActivity.onWSCompleted(this);
    }
}
