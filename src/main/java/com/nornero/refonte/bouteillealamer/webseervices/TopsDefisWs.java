/*
 * Fetches the best bottles of the day's challenge for the user's language, with no user
 * identification. On success it stores the parsed list in the shared Messages buffer and then
 * notifies the activity.
 */
package com.nornero.refonte.bouteillealamer.webseervices;

import com.nornero.refonte.bouteillealamer.BALMMessage;
import com.nornero.refonte.bouteillealamer.Buffers.Messages;
import com.nornero.refonte.bouteillealamer.PreferencesFactory;
import com.nornero.refonte.bouteillealamer.activities.ActivityBase;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;

/**
 * Meilleures bouteilles du defi du jour, pour TopBouteillesActivity.
 */
public class TopsDefisWs extends BaseWS {

	public TopsDefisWs(ActivityBase parent) {
		super(parent);
		mWsService = "TopsDefis.aspx";
		addParameter("lang", PreferencesFactory.sharedInstance().getLanguage());
	}

	@Override
	public void parseWSResponse(Document doc) {
		if(mFailed){
			return;
		}
		ArrayList<BALMMessage> tops = getMessagesFromDoc(doc);
		// Populating the buffer first lets the activity read the list as soon as it is told the
		// call completed.
		Messages.getInstance().peuplerTopDefi(tops, true);
		mActivity.onWSCompleted(this);
	}
}
