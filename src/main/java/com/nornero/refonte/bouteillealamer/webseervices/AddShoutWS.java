/*
 * Posts a new shout with the sender's pseudo through the AddShout service and, on success, keeps
 * the id the server created for it.
 */
package com.nornero.refonte.bouteillealamer.webseervices;

import com.nornero.refonte.bouteillealamer.Buffers.Account;
import com.nornero.refonte.bouteillealamer.Buffers.UserId;
import com.nornero.refonte.bouteillealamer.PreferencesFactory;
import com.nornero.refonte.bouteillealamer.activities.ActivityBase;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.w3c.dom.Document;

public class AddShoutWS extends BaseWS {
	
	protected String idCree = null;
	
	public AddShoutWS(ActivityBase parent, String pseudo, String content, Boolean withStatusSender, String typePremiumSubscriptionId) {
		super(parent);
		mWsService="AddShout.aspx";
		addParameter("uid",  UserId.getInstance().getUserId(mActivity));
		// Expects a non-null subscription id; a non-empty one sends type "premium", an empty one
		// sends "-".
		addParameter("type", ( typePremiumSubscriptionId.length()> 0)?"premium":"-");
		addParameter("sig",  UserId.getInstance().getUidSignature(mActivity));
		addParameter("ua",  Account.getInstance().getAccount());
		addParameter("with_statut_sender", withStatusSender ? "1" : "0");
		try {
			// Encoded here because call() adds values to the query as they are; if encoding fails,
			// the parameter is left out.
			addParameter("shout", URLEncoder.encode(content, "UTF-8"));
		} catch (UnsupportedEncodingException e1) {
		}
		try {
			addParameter("pseudo", URLEncoder.encode(pseudo, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
		}
		addParameter("lng", PreferencesFactory.sharedInstance().getLanguage());
	}
	
	@Override
	public void parseWSResponse(Document doc) {
		if(mFailed){
			return;
		}
		// The first ID element holds the created id; getIdCree stays null until this runs.
		idCree =  doc.getElementsByTagName("ID").item(0).getTextContent();
		mActivity.onWSCompleted(this);
	}
	
	public String getIdCree(){
		return idCree;
	}
	
	
}
