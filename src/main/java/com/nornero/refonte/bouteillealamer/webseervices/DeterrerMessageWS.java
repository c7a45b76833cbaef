/*
 * Calls the DeterrerMessage service for one message id and notifies the activity on success; on
 * failure it returns without a callback.
 */
package com.nornero.refonte.bouteillealamer.webseervices;

import com.nornero.refonte.bouteillealamer.activities.ActivityBase;

import org.w3c.dom.Document;

public class DeterrerMessageWS extends BaseWS {
	
	public DeterrerMessageWS(ActivityBase parent, String idMessage) {
		super(parent);
		mWsService = "DeterrerMessage.aspx";
		addParameter("mid",  idMessage);
	}

	@Override
	public void parseWSResponse(Document doc) {
		if(mFailed){
			return;
		}
		mActivity.onWSCompleted(this);
	}
}
