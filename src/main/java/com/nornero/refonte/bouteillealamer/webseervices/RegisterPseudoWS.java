/*
 * Registers a pseudo for the identified user, sending it URL-encoded; a successful reply changes
 * no local state and only notifies the activity.
 */
package com.nornero.refonte.bouteillealamer.webseervices;

import com.nornero.refonte.bouteillealamer.activities.ActivityBase;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.w3c.dom.Document;

public class RegisterPseudoWS extends BaseWS {

	public RegisterPseudoWS(ActivityBase parent, String pseudo) {
		super(parent);
		mWsService = "RegisterPseudo.aspx";
		addIdentification();
		try {
			addParameter("pseudo", URLEncoder.encode(pseudo, "UTF-8"));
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
