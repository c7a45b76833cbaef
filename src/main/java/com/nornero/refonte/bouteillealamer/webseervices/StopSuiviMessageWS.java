/*
 * Asks the server to stop following one bottle, sent as mid with identification; success changes
 * no local cache here and only notifies the activity.
 */
package com.nornero.refonte.bouteillealamer.webseervices;

import com.nornero.refonte.bouteillealamer.activities.ActivityBase;

import org.w3c.dom.Document;

public class StopSuiviMessageWS extends BaseWS {

	public StopSuiviMessageWS(ActivityBase parent, String messageId) {
		super(parent);
		mWsService = "StopSuiviMessage.aspx";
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
