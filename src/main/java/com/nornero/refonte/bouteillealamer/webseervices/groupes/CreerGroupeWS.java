/*
 * Sends a group's name and description, URL-encoded as UTF-8, together with its group id and the
 * user's language. It then reports completion to the activity without reading the response.
 */
package com.nornero.refonte.bouteillealamer.webseervices.groupes;

import com.nornero.refonte.bouteillealamer.PreferencesFactory;
import com.nornero.refonte.bouteillealamer.activities.ActivityBase;
import com.nornero.refonte.bouteillealamer.webseervices.BaseWS;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.w3c.dom.Document;

public class CreerGroupeWS extends BaseWS {

	// groupeId vide : creation d'un nouveau groupe
	public CreerGroupeWS(ActivityBase parent, String nom, String description, String groupeId) {
		super(parent);
		mWsService = "CreerGroupe.aspx";
		addIdentification();
		try {
			// nom and description must be non-null, since URLEncoder.encode throws on null.
			// groupeId is added afterwards without encoding.
			addParameter("nom", URLEncoder.encode(nom, "UTF-8"));
			addParameter("desc", URLEncoder.encode(description, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
		}
		addParameter("gid", groupeId);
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
