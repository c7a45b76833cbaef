package com.nornero.refonte.bouteillealamer.webseervices;

import com.nornero.refonte.bouteillealamer.Buffers.Chatbox;
import com.nornero.refonte.bouteillealamer.ChatMessage;
import com.nornero.refonte.bouteillealamer.PreferencesFactory;
import com.nornero.refonte.bouteillealamer.activities.ActivityBase;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Charge les messages de la chatbox (ou de la chatbox premium) posterieurs au dernier recu.
 */
public class GetShoutboxWS extends BaseWS {

	private Integer fromShoutId;

	public GetShoutboxWS(ActivityBase parent, Integer lastShoutId, String type) {
		super(parent);
		mWsService = "GetShoutbox.aspx";
		// null means nothing has been received yet; -1 asks for everything and selects the full
		// replace in parseWSResponse.
		fromShoutId = (lastShoutId == null) ? Integer.valueOf(-1) : lastShoutId;
		addIdentification();
		addParameter("from", fromShoutId.toString());
		// "premium" ou "" (chatbox normale)
		addParameter("type", type);
		addParameter("lng", PreferencesFactory.sharedInstance().getLanguage());
	}

	@Override
	public void parseWSResponse(Document doc) {
		if(mFailed){
			return;
		}
		NodeList nodes = doc.getElementsByTagName("SHOUT");
		ArrayList<ChatMessage> shouts = new ArrayList<>();
		for(int i = 0; i < nodes.getLength(); i++){
			// Messages are kept in the order of the SHOUT nodes in the response.
			shouts.add(getChatMessageFromNode(nodes.item(i)));
		}
		// premier chargement : on remplace tout, sinon seuls les nouveaux messages sont transmis
		if(fromShoutId < 0){
			Chatbox.getInstance().peuplerMessagesFull(shouts);
		}
		else{
			// An empty list still goes through the partial path and the completion callback.
			Chatbox.getInstance().peuplerMessagesPartiel(shouts, fromShoutId);
		}
		mActivity.onWSCompleted(this);
	}
}
