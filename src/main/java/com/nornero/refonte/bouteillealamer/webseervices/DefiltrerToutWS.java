/*
 * Calls the DefiltrerTout service for the given user account, identified by device id and
 * signature, and notifies the activity only on success.
 */
package com.nornero.refonte.bouteillealamer.webseervices;

import com.nornero.refonte.bouteillealamer.Buffers.UserId;
import com.nornero.refonte.bouteillealamer.activities.ActivityBase;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.w3c.dom.Document;

public class DefiltrerToutWS extends BaseWS {

	public DefiltrerToutWS(ActivityBase parent, String compteUtilisateur) {
		super(parent);
		mWsService = "DefiltrerTout.aspx";
		addParameter("did",  UserId.getInstance().getUserId(mActivity));
		addParameter("sig",  UserId.getInstance().getUidSignature(mActivity));
		try {
			// The account is URL-encoded since call() does not encode values; if encoding fails,
			// ua is omitted.
			addParameter("ua", URLEncoder.encode(compteUtilisateur, "UTF-8"));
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
