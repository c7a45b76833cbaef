/*
 * Reports one comment, sent as cid with the user's identification; a successful reply changes no
 * local state and only notifies the activity.
 */
package com.nornero.refonte.bouteillealamer.webseervices;

import com.nornero.refonte.bouteillealamer.activities.ActivityBase;

import org.w3c.dom.Document;

public class SignalerCommentaireWS extends BaseWS {

	public SignalerCommentaireWS(ActivityBase parent, String commentaireId) {
		super(parent);
		mWsService = "SignalerCommentaire.aspx";
		addIdentification();
		addParameter("cid", commentaireId);
	}

	@Override
	public void parseWSResponse(Document doc) {
		if(mFailed){
			return;
		}
		mActivity.onWSCompleted(this);
	}
}
