/*
 * Fetches the most-commented bottles for the user's language, signed with the device's user id and
 * its signature. On success it passes the parsed messages to the shared Messages buffer, then
 * notifies the activity.
 */
package com.nornero.refonte.bouteillealamer.webseervices;

import com.nornero.refonte.bouteillealamer.BALMMessage;
import com.nornero.refonte.bouteillealamer.Buffers.Messages;
import com.nornero.refonte.bouteillealamer.Buffers.UserId;
import com.nornero.refonte.bouteillealamer.PreferencesFactory;
import com.nornero.refonte.bouteillealamer.activities.ActivityBase;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;

/**
 * Bouteilles les plus commentees, pour TopCommentairesActivity.
 */
public class TopsCommentsWs extends BaseWS {

	public TopsCommentsWs(ActivityBase parent) {
		super(parent);
		mWsService = "TopsComments.aspx";
		addParameter("uid", UserId.getInstance().getUserId(mActivity));
		addParameter("sig", UserId.getInstance().getUidSignature(mActivity));
		addParameter("lang", PreferencesFactory.sharedInstance().getLanguage());
	}

	@Override
	public void parseWSResponse(Document doc) {
		if(mFailed){
			return;
		}
		ArrayList<BALMMessage> tops = getMessagesFromDoc(doc);
		// The buffer is populated before onWSCompleted, so the activity already finds the new
		// top-commented list when it is notified.
		Messages.getInstance().peuplerTopCommentes(tops, true);
		mActivity.onWSCompleted(this);
	}
}
