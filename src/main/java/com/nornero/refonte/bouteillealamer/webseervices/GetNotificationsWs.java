package com.nornero.refonte.bouteillealamer.webseervices;

import com.nornero.refonte.bouteillealamer.BALMMessage;
import com.nornero.refonte.bouteillealamer.Buffers.Conversations;
import com.nornero.refonte.bouteillealamer.Buffers.Messages;
import com.nornero.refonte.bouteillealamer.MessagePrive;
import com.nornero.refonte.bouteillealamer.activities.ActivityBase;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Notifications du menu : bouteilles (les miennes ou suivies) ayant de nouveaux commentaires, ou
 * conversations ayant des messages prives non lus.
 */
public class GetNotificationsWs extends BaseWS {

	private boolean messagesPrives;

	public GetNotificationsWs(ActivityBase parent, boolean messagesPrives) {
		super(parent);
		mWsService = "GetNotifications.aspx";
		this.messagesPrives = messagesPrives;
		addIdentification();
		// The flag also decides which tag parseWSResponse reads: MESSAGE_PRIVE for "1", MESSAGE
		// for "0".
		addParameter("mp", messagesPrives ? "1" : "0");
	}

	@Override
	public void parseWSResponse(Document doc) {
		if(mFailed){
			return;
		}
		if(messagesPrives){
			NodeList nodes = doc.getElementsByTagName("MESSAGE_PRIVE");
			// la reponse donne l'ensemble courant des conversations non lues
			Conversations.getInstance().resetNotifs();
			for(int i = 0; i < nodes.getLength(); i++){
				MessagePrive mp = getMPFromNode(nodes.item(i));
				// Values are trimmed. A blank conversation id is skipped, and any mLu other than
				// "1" counts as unread, including "".
				String conversationId = mp.mConversationId.trim();
				String lu = mp.mLu.trim();
				if(conversationId.length() > 0 && !lu.equals("1")){
					Conversations.getInstance().setUnread(conversationId);
				}
			}
		}
		else{
			// les compteurs ont ete remis a zero par le menu avant l'appel
			NodeList nodes = doc.getElementsByTagName("MESSAGE");
			for(int i = 0; i < nodes.getLength(); i++){
				BALMMessage message = getMessageFromNode(nodes.item(i));
				// Nodes with a blank id are skipped; a repeated id calls setUnread again.
				String id = message.id.trim();
				if(id.length() == 0){
					continue;
				}
				String groupeId = message.groupeId.trim();
				// A blank groupeId and "-1" both mean the bottle belongs to no group.
				boolean messageGroupe = groupeId.length() > 0 && !groupeId.equals("-1");
				Messages.getInstance().setUnread(id, message.isAuthor, messageGroupe);
			}
		}
		mActivity.onWSCompleted(this);
	}
}
