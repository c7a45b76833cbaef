package com.nornero.refonte.bouteillealamer.webseervices;

import com.nornero.refonte.bouteillealamer.Buffers.UserId;
import com.nornero.refonte.bouteillealamer.PreferencesFactory;
import com.nornero.refonte.bouteillealamer.activities.ActivityBase;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Lit le statut premium du compte. L'appelant (SelectionLangueActivity) attend toujours exactement
 * un des trois callbacks : BaseWS.call signale deja les echecs et les erreurs de statut.
 */
public class IsPremiumWs extends BaseWS {

	public IsPremiumWs(ActivityBase parent, String compte) {
		super(parent);
		mWsService = "IsPremium.aspx";
		try {
			addParameter("a", URLEncoder.encode(compte, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
		}
		addParameter("u", UserId.getInstance().getUserId(mActivity));
		addParameter("sig", UserId.getInstance().getUidSignature(mActivity));
	}

	@Override
	public void parseWSResponse(Document doc) {
		// statut refuse : BaseWS.call appelle onWSError
		if(mFailed){
			return;
		}
		try {
			NodeList nodePremium = doc.getElementsByTagName("PREMIUM");
			// A missing PREMIUM tag counts as a failure, so the caller still receives exactly one
			// callback.
			if(nodePremium.getLength() == 0){
				mActivity.onWSFailed(this);
				return;
			}
			// Premium only when the trimmed text starts with "1"; "0", an empty value or any other
			// text stores false.
			PreferencesFactory.sharedInstance().setPremium(nodePremium.item(0).getTextContent().trim().startsWith("1"));
		} catch (Exception e) {
			// Any parsing error is also reported as onWSFailed, never as onWSCompleted.
			mActivity.onWSFailed(this);
			return;
		}
		mActivity.onWSCompleted(this);
	}
}
