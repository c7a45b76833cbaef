/*
 * Deletes a private conversation on the server, signed with uid and sig rather than
 * addIdentification. On success it also removes the conversation from the local database through
 * ConversationsDAO.
 */
package com.nornero.refonte.bouteillealamer.webseervices;

import com.nornero.refonte.bouteillealamer.Buffers.UserId;
import com.nornero.refonte.bouteillealamer.activities.ActivityBase;
import com.nornero.refonte.bouteillealamer.sqllite.ConversationsDAO;

import org.w3c.dom.Document;

public class SupprimerConversationWS extends BaseWS {

	/**
	 * Kept for the local delete once the reply arrives.
	 */
	private String conversationId;

	public SupprimerConversationWS(ActivityBase parent, String conversationId) {
		super(parent);
		mWsService = "SupprimerConversation.aspx";
		this.conversationId = conversationId;
		addParameter("uid", UserId.getInstance().getUserId(mActivity));
		addParameter("sig", UserId.getInstance().getUidSignature(mActivity));
		// The conversation id is sent under the parameter name groupe.
		addParameter("groupe", this.conversationId);
	}

	@Override
	public void parseWSResponse(Document doc) {
		if(mFailed){
			return;
		}
		// l'activite a deja retire la conversation du buffer, on la retire aussi du cache local
		ConversationsDAO.deleteConversation(conversationId);
		mActivity.onWSCompleted(this);
	}
}
