/*
 * Reports one bottle, sent as mid with the user's identification, either as being in the wrong
 * category or as unhealthy; success only notifies the activity.
 */
package com.nornero.refonte.bouteillealamer.webseervices;

import com.nornero.refonte.bouteillealamer.activities.ActivityBase;

import org.w3c.dom.Document;

public class SignalerMalsainWS extends BaseWS {

	/**
	 * A null mauvaiseCategorie counts as false and sends "0".
	 */
	public SignalerMalsainWS(ActivityBase parent, String messageId, Boolean mauvaiseCategorie) {
		super(parent);
		mWsService = "SignalerMalsain.aspx";
		addIdentification();
		addParameter("mid", messageId);
		// 1 = mauvaise categorie, 0 = bouteille malsaine (ou signalement de son auteur)
		addParameter("cat", Boolean.TRUE.equals(mauvaiseCategorie) ? "1" : "0");
	}

	@Override
	public void parseWSResponse(Document doc) {
		if(mFailed){
			return;
		}
		mActivity.onWSCompleted(this);
	}
}
