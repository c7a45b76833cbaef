/*
 * Sends an email address and free-text user information to the server, both URL-encoded as UTF-8.
 * It only reports completion to the activity and does not read the response body.
 */
package com.nornero.refonte.bouteillealamer.webseervices;

import com.nornero.refonte.bouteillealamer.activities.ActivityBase;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.w3c.dom.Document;

public class UpdateInfoUserWS extends BaseWS {

	// une valeur vide laisse l'information inchangee cote serveur
	public UpdateInfoUserWS(ActivityBase parent, String email, String infosUser) {
		super(parent);
		mWsService = "UpdateInfoUser.aspx";
		addIdentification();
		try {
			// Both email and infosUser must be non-null, because URLEncoder.encode throws on null.
			addParameter("e", URLEncoder.encode(email, "UTF-8"));
			addParameter("infos", URLEncoder.encode(infosUser, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
		}
	}

	@Override
	public void parseWSResponse(Document doc) {
		if(mFailed){
			return;
		}
		mActivity.onWSCompleted(this);
	}
}
