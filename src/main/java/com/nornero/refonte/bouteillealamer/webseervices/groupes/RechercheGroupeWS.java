/*
 * Searches groups by keywords for the identified account and language. On success the parsed
 * groups replace the public groupesMessages list, which the activity reads when notified.
 */
package com.nornero.refonte.bouteillealamer.webseervices.groupes;

import com.nornero.refonte.bouteillealamer.GroupeMessages;
import com.nornero.refonte.bouteillealamer.PreferencesFactory;
import com.nornero.refonte.bouteillealamer.activities.ActivityBase;
import com.nornero.refonte.bouteillealamer.webseervices.BaseWS;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.w3c.dom.Document;

/**
 * Groupes dont le nom ou la description contient les mots recherches.
 */
public class RechercheGroupeWS extends BaseWS {

	public ArrayList<GroupeMessages> groupesMessages = new ArrayList<>();

	public RechercheGroupeWS(ActivityBase parent, String motsRecherche) {
		super(parent);
		mWsService = "RechercheGroupe.aspx";
		addIdentification();
		try {
			// The words are trimmed before UTF-8 URL-encoding, so " voile " is sent as "voile" and
			// inner spaces become "+". A null argument throws from trim before the search
			// parameter is added.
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
		groupesMessages = getGroupesFromDoc(doc);
		mActivity.onWSCompleted(this);
	}
}
