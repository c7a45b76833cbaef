/*
 * Fetches a single message by id from GetMessage.aspx and places it in the static
 * Messages.currentMessageBuffer, using the shared getMessageFromNode parser.
 */
package com.nornero.refonte.bouteillealamer.webseervices;

import com.nornero.refonte.bouteillealamer.BALMMessage;
import com.nornero.refonte.bouteillealamer.Buffers.Messages;
import com.nornero.refonte.bouteillealamer.activities.ActivityBase;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GetMessageWS extends BaseWS {

    public List<BALMMessage> messagesParses = new ArrayList<>();

	public GetMessageWS(ActivityBase activity, String mid) {
        super(activity);

        this.mWsService = "GetMessage.aspx";
        this.addParameter("mid", mid);
    }

    @Override
    public void parseWSResponse(Document root) {
        if (mFailed) return;

        NodeList nodes = root.getElementsByTagName("MESSAGE");

        // Reset first, so a response without any MESSAGE element leaves the buffer null instead of
        // holding a previous message.
        Messages.currentMessageBuffer = null;

        // Each element overwrites the buffer, so with several MESSAGE elements only the last one
        // remains.
        for (int i=0; i<nodes.getLength(); i++) {
            Node messageNode = nodes.item(i);

            Messages.currentMessageBuffer = getMessageFromNode(messageNode);
        }

        mActivity.onWSCompleted(this);
    }
	
}
