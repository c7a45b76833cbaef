package com.nornero.refonte.bouteillealamer.webseervices.groupes;

import com.nornero.refonte.bouteillealamer.Buffers.Account;
import com.nornero.refonte.bouteillealamer.Buffers.UserId;
import com.nornero.refonte.bouteillealamer.activities.ActivityBase;
import com.nornero.refonte.bouteillealamer.webseervices.BaseWS;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.w3c.dom.Document;

public class AbonnerGroupeWS extends BaseWS {

	public AbonnerGroupeWS(ActivityBase parent, String groupeId) {
		super(parent);
		mWsService = "AbonnerGroupe.aspx";
		addParameter("uid", UserId.getInstance().getUserId(mActivity));
		addParameter("sig", UserId.getInstance().getUidSignature(mActivity));
		String compte = Account.getInstance().getAccount();
		if(compte != null){
			try {
				addParameter("ua", URLEncoder.encode(compte, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
			}
		}
		addParameter("gid", (groupeId == null) ? "" : groupeId);
	}

	@Override
	public void parseWSResponse(Document doc) {
		if(mFailed){
			return;
		}
		mActivity.onWSCompleted(this);
	}
}
