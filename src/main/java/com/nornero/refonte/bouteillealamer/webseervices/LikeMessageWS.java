/*
 * Sends a like for one bottle, given as mid, with the user's identification; a successful reply
 * changes no local state and only notifies the activity.
 */
package com.nornero.refonte.bouteillealamer.webseervices;

import com.nornero.refonte.bouteillealamer.activities.ActivityBase;

import org.w3c.dom.Document;

public class LikeMessageWS extends BaseWS {

	public LikeMessageWS(ActivityBase parent, String messageId) {
		super(parent);
		mWsService = "LikeMessage.aspx";
		addIdentification();
		addParameter("mid", messageId);
	}

	@Override
	public void parseWSResponse(Document doc) {
		if(mFailed){
			return;
		}
		mActivity.onWSCompleted(this);
	}
}
