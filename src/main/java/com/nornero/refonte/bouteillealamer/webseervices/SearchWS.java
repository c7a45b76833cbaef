/*
 * Runs a text search on bottles and replaces the shared ResultatsRecherche results with the
 * bottles parsed from the reply, then notifies the activity.
 */
package com.nornero.refonte.bouteillealamer.webseervices;

import com.nornero.refonte.bouteillealamer.BALMMessage;
import com.nornero.refonte.bouteillealamer.Buffers.ResultatsRecherche;
import com.nornero.refonte.bouteillealamer.PreferencesFactory;
import com.nornero.refonte.bouteillealamer.activities.ActivityBase;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.w3c.dom.Document;

public class SearchWS extends BaseWS {

	public SearchWS(ActivityBase parent, String motsRecherche) {
		super(parent);
		mWsService = "Search.aspx";
		addIdentification();
		try {
			// The search words are trimmed before encoding, so "  mer " is sent as "mer".
			addParameter("search", URLEncoder.encode(motsRecherche.trim(), "UTF-8"));
		} catch (UnsupportedEncodingException e) {
		}
		addParameter("lang", PreferencesFactory.sharedInstance().getLanguage());
	}

	@Override
	public void parseWSResponse(Document doc) {
		if(mFailed){
			return;
		}
		ArrayList<BALMMessage> resultats = getMessagesFromDoc(doc);
		// Results are set before onWSCompleted so the activity can read them in the callback.
		ResultatsRecherche.getInstance().setResultats(resultats);
		mActivity.onWSCompleted(this);
	}
}
