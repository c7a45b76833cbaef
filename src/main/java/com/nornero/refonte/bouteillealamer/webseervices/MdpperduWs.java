/*
 * Asks the server to start password recovery for an account, sending it trimmed, lower-cased and
 * URL-encoded, plus the app language; no identification is added, and success only notifies the
 * activity.
 */
package com.nornero.refonte.bouteillealamer.webseervices;

import com.nornero.refonte.bouteillealamer.PreferencesFactory;
import com.nornero.refonte.bouteillealamer.activities.ActivityBase;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.w3c.dom.Document;

public class MdpperduWs extends BaseWS {

	public MdpperduWs(ActivityBase parent, String compte) {
		super(parent);
		mWsService = "Mdpperdu.aspx";
		try {
			addParameter("a", URLEncoder.encode(compte.trim().toLowerCase(), "UTF-8"));
		} catch (UnsupportedEncodingException e) {
		}
		addParameter("lang", PreferencesFactory.sharedInstance().getLanguage());
	}

	@Override
	public void parseWSResponse(Document doc) {
		if(mFailed){
			return;
		}
		mActivity.onWSCompleted(this);
	}
}
