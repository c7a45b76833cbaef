/*
 * Asks the server to delete one message by id. On a response without failure, it removes the same
 * message from the local store through BouteillesDAO before telling the calling activity the call
 * completed.
 */
package com.nornero.refonte.bouteillealamer.webseervices;

import com.nornero.refonte.bouteillealamer.activities.ActivityBase;
import com.nornero.refonte.bouteillealamer.sqllite.BouteillesDAO;

import org.w3c.dom.Document;

public class SupprimerMessageWS extends BaseWS {

	private String messageId;

	public SupprimerMessageWS(ActivityBase parent, String messageId) {
		super(parent);
		mWsService = "SupprimerMessage.aspx";
		this.messageId = messageId;
		addIdentification();
		addParameter("mid", this.messageId);
	}

	@Override
	public void parseWSResponse(Document doc) {
		if(mFailed){
			return;
		}
		// la bouteille supprimee ne doit plus apparaitre dans le cache local
		BouteillesDAO.deleteMessage(messageId);
		mActivity.onWSCompleted(this);
	}
}
