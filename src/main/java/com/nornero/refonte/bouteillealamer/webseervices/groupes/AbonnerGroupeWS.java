/*
 * Subscribes the identified account to one group, whose id is sent as gid. It tells the activity
 * the call completed unless the request failed, and ignores the response content.
 */
package com.nornero.refonte.bouteillealamer.webseervices.groupes;

import com.nornero.refonte.bouteillealamer.activities.ActivityBase;
import com.nornero.refonte.bouteillealamer.webseervices.BaseWS;

import org.w3c.dom.Document;

public class AbonnerGroupeWS extends BaseWS {

	public AbonnerGroupeWS(ActivityBase parent, String groupeId) {
		super(parent);
		mWsService = "AbonnerGroupe.aspx";
		addIdentification();
		addParameter("gid", groupeId);
	}

	@Override
	public void parseWSResponse(Document doc) {
		if(mFailed){
			return;
		}
		mActivity.onWSCompleted(this);
	}
}
