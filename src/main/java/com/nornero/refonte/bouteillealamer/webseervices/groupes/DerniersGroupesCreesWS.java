/*
 * Requests the most recently created groups for the identified account and language. On success it
 * stores them in a public list that the activity reads once notified.
 */
package com.nornero.refonte.bouteillealamer.webseervices.groupes;

import com.nornero.refonte.bouteillealamer.GroupeMessages;
import com.nornero.refonte.bouteillealamer.PreferencesFactory;
import com.nornero.refonte.bouteillealamer.activities.ActivityBase;
import com.nornero.refonte.bouteillealamer.webseervices.BaseWS;

import java.util.ArrayList;

import org.w3c.dom.Document;

/**
 * Derniers groupes crees.
 */
public class DerniersGroupesCreesWS extends BaseWS {

	/**
	 * Starts empty, so readers see an empty list rather than null before a successful response.
	 * Each success replaces the list.
	 */
	public ArrayList<GroupeMessages> groupesMessages = new ArrayList<>();

	public DerniersGroupesCreesWS(ActivityBase parent) {
		super(parent);
		mWsService = "DerniersGroupesCrees.aspx";
		addIdentification();
		addParameter("lang", PreferencesFactory.sharedInstance().getLanguage());
	}

	@Override
	public void parseWSResponse(Document doc) {
		if(mFailed){
			return;
		}
		groupesMessages = getGroupesFromDoc(doc);
		mActivity.onWSCompleted(this);
	}
}
