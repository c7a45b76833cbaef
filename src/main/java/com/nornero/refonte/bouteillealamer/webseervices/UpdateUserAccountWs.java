/*
 * Sends the mail-notification preference for the identified account and reports completion to the
 * activity without reading the response.
 */
package com.nornero.refonte.bouteillealamer.webseervices;

import com.nornero.refonte.bouteillealamer.Buffers.Account;
import com.nornero.refonte.bouteillealamer.PreferencesFactory;
import com.nornero.refonte.bouteillealamer.activities.ActivityBase;

import org.w3c.dom.Document;

public class UpdateUserAccountWs extends BaseWS {

	public UpdateUserAccountWs(ActivityBase parent) {
		super(parent);
		mWsService = "UpdateUserAccount.aspx";
		addIdentification();
		// The boolean preference is sent as "1" when enabled and "0" otherwise.
		addParameter("notifmail", PreferencesFactory.sharedInstance().isNotificationsMail() ? "1" : "0");
	}

	@Override
	public void parseWSResponse(Document doc) {
		if(mFailed){
			return;
		}
		mActivity.onWSCompleted(this);
	}
}
